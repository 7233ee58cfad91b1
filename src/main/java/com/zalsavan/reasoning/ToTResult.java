/*
 * Holds the outcome of one tree exploration: the root of the built tree, the chosen best leaf,
 * every collected leaf, and node counts, deepest level and elapsed time, filled in through its
 * Builder and fixed once built. Best-path queries all read the best leaf's root-to-leaf path,
 * either as the thoughts joined with " -> " or as the average of node scores along it. With no
 * best leaf they fall back to an empty string, 0.0 and no solution.
 */
package com.zalsavan.reasoning;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Result of Tree of Thoughts exploration.
 *
 * <p>Contains the best path found, all explored branches, and summary statistics.
 *
 */
@SuppressWarnings({
    "PMD.AvoidStringBufferField",
    "PMD.CloseResource",
    "PMD.AvoidInstantiatingObjectsInLoops",
    "PMD.AvoidCatchingGenericException",
    "PMD.UseEnumCollections",
    "PMD.MissingBreakInSwitch",
    "PMD.AvoidSynchronizedAtMethodLevel",
    "PMD.AvoidLiteralsInIfCondition",
    "PMD.AvoidSynchronizedStatement",
    "PMD.DataflowAnomalyAnalysis",
    "PMD.CommentParagraph",
    "PMD.UseListShouldBeLinked",
    "PMD.CommentSize",
    "PMD.SystemPrintln"
})
public final class ToTResult {

    private final ThoughtNode root;
    private final ThoughtNode bestLeaf;
    private final List<ThoughtNode> allLeaves;
    private final int totalNodes;
    private final int prunedNodes;
    private final int maxDepthReached;
    private final Duration duration;

    private ToTResult(Builder builder) {
        this.root = Objects.requireNonNull(builder.root, "root");
        // May stay null; each getter that reads it checks for null first.
        this.bestLeaf = builder.bestLeaf;
        // Snapshot of the builder's list, so later changes to the caller's list don't show here;
        // List.copyOf throws NullPointerException for a null list or a null element.
        this.allLeaves = List.copyOf(builder.allLeaves);
        this.totalNodes = builder.totalNodes;
        this.prunedNodes = builder.prunedNodes;
        this.maxDepthReached = builder.maxDepthReached;
        this.duration = builder.duration;
    }

    public ThoughtNode getRoot() {
        return root;
    }

    public Optional<ThoughtNode> getBestLeaf() {
        return Optional.ofNullable(bestLeaf);
    }

    /**
     * Gets the best reasoning path as a chain of thoughts.
     *
     * @return the best thought chain
     */
    public String getBestPath() {
        if (bestLeaf == null) {
            return "";
        }
        return bestLeaf.getThoughtChain();
    }

    /**
     * Gets the score of the best path.
     *
     * @return best path score
     */
    public double getBestScore() {
        if (bestLeaf == null) {
            return 0.0;
        }
        // Uses the path average, not the leaf's own score, and a root that was never scored counts
        // as 0.0. Example: root 0.0, child 0.8, leaf 0.6 gives 1.4 / 3 ≈ 0.47.
        return bestLeaf.getAverageScore();
    }

    public List<ThoughtNode> getAllLeaves() {
        return allLeaves;
    }

    /**
     * Gets the top K reasoning paths.
     *
     * @param k the number of top paths
     * @return list of top paths
     */
    public List<ThoughtNode> getTopPaths(int k) {
        // Ranks leaves by path average, highest first; equal averages keep their list order. A k
        // above the leaf count returns every leaf, and a negative k makes Stream.limit throw
        // IllegalArgumentException.
        return allLeaves.stream()
                .sorted((a, b) -> Double.compare(b.getAverageScore(), a.getAverageScore()))
                .limit(k)
                .toList();
    }

    public int getTotalNodes() {
        return totalNodes;
    }

    public int getPrunedNodes() {
        return prunedNodes;
    }

    public int getMaxDepthReached() {
        return maxDepthReached;
    }

    public Duration getDuration() {
        return duration;
    }

    public boolean hasSolution() {
        // Reads the leaf's own score, strictly above 0.5, while getBestScore uses the path
        // average. The leaf 0.6 from the example above passes here even though its best score is
        // about 0.47.
        return bestLeaf != null && bestLeaf.getScore() > 0.5;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // getBestScore walks the best path, so this costs one pass over it.
        return String.format("ToTResult{nodes=%d, pruned=%d, depth=%d, bestScore=%.2f}",
                totalNodes, prunedNodes, maxDepthReached, getBestScore());
    }

    /**
     * Builder for ToTResult.
     */
    public static final class Builder {
        private ThoughtNode root;
        private ThoughtNode bestLeaf;
        /**
         * Defaults to an empty list so build succeeds when no leaves are set.
         */
        private List<ThoughtNode> allLeaves = List.of();
        private int totalNodes;
        private int prunedNodes;
        private int maxDepthReached;
        /**
         * Zero until a measured duration is supplied.
         */
        private Duration duration = Duration.ZERO;

        private Builder() {
        }

        public Builder root(ThoughtNode root) {
            this.root = root;
            return this;
        }

        public Builder bestLeaf(ThoughtNode bestLeaf) {
            this.bestLeaf = bestLeaf;
            return this;
        }

        public Builder allLeaves(List<ThoughtNode> allLeaves) {
            this.allLeaves = allLeaves;
            return this;
        }

        public Builder totalNodes(int totalNodes) {
            this.totalNodes = totalNodes;
            return this;
        }

        public Builder prunedNodes(int prunedNodes) {
            this.prunedNodes = prunedNodes;
            return this;
        }

        public Builder maxDepthReached(int maxDepthReached) {
            this.maxDepthReached = maxDepthReached;
            return this;
        }

        public Builder duration(Duration duration) {
            this.duration = duration;
            return this;
        }

        public ToTResult build() {
            return new ToTResult(this);
        }
    }
}
