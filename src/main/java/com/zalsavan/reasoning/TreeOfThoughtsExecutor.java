/*
 * Runs a level-by-level search over a tree of LLM-generated reasoning steps for one problem.
 * explore starts from a root holding the problem; for each frontier node below maxDepth it asks
 * the LLM for branchingFactor next steps, adds them as children, scores each with the evaluator,
 * and either marks it pruned or keeps it for the next level, which applyPruning then cuts down per
 * the configured strategy. Nodes at maxDepth, nodes left with no surviving child, and frontier
 * nodes not yet listed when the loop stops each get a final answer from the LLM and join the leaf
 * list. The leaf with the highest path-average score is reported as best.
 */
package com.zalsavan.reasoning;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes Tree of Thoughts reasoning.
 *
 * <p>ToT explores multiple reasoning paths simultaneously, evaluates each path,
 * and selects the most promising ones. This enables more robust problem-solving
 * than linear chain-of-thought.
 *
 * <h2>Algorithm</h2>
 * <ol>
 *   <li>Generate multiple thoughts at each step (branching)</li>
 *   <li>Evaluate each branch for promise</li>
 *   <li>Prune weak branches (based on strategy)</li>
 *   <li>Continue exploring promising branches</li>
 *   <li>Select the best reasoning path</li>
 * </ol>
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
public final class TreeOfThoughtsExecutor {

    private static final Logger log = LoggerFactory.getLogger(TreeOfThoughtsExecutor.class);

    // Filled in order with the problem, the reasoning chain so far and the number of steps wanted.
    private static final String THOUGHT_GENERATION_PROMPT = """
            You are solving a complex problem step by step.

            PROBLEM: %s

            REASONING SO FAR:
            %s

            Generate %d different possible next steps for the reasoning.
            Each step should be a distinct approach or consideration.
            Format: List each step on a new line starting with a number.

            Next steps:
            """;

    // Filled with the problem and the node's full thought chain.
    private static final String FINAL_ANSWER_PROMPT = """
            Based on this complete reasoning path, provide the final answer.

            PROBLEM: %s

            REASONING PATH:
            %s

            FINAL ANSWER:
            """;

    private final LLMClient llm;
    private final BranchEvaluator evaluator;
    private final PruningStrategy pruning;
    private final int beamWidth;
    private final int maxDepth;
    private final int branchingFactor;
    private final double pruneThreshold;
    private final Duration timeout;

    private TreeOfThoughtsExecutor(Builder builder) {
        this.llm = Objects.requireNonNull(builder.llm, "llm is required");
        this.evaluator = Objects.requireNonNull(builder.evaluator, "evaluator is required");
        // Not null-checked; a null strategy makes the switch in shouldPrune throw
        // NullPointerException, so callers must keep the builder's non-null default or pass a
        // value.
        this.pruning = builder.pruning;
        this.beamWidth = builder.beamWidth;
        this.maxDepth = builder.maxDepth;
        this.branchingFactor = builder.branchingFactor;
        this.pruneThreshold = builder.pruneThreshold;
        this.timeout = builder.timeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Explores the problem space using Tree of Thoughts.
     *
     * @param problem the problem to solve
     * @return the ToT result
     */
    public ToTResult explore(String problem) {
        Objects.requireNonNull(problem, "problem is required");
        log.debug("Starting ToT exploration: {}", problem);

        Instant start = Instant.now();
        ThoughtNode root = ThoughtNode.root(problem);
        // Starts at 1 for the root; each child takes the current value as its id and then bumps
        // it, so the first child is "n1" and root plus three children ends at 4.
        AtomicInteger nodeCount = new AtomicInteger(1);
        AtomicInteger prunedCount = new AtomicInteger(0);
        int maxDepthReached = 0;

        // BFS with pruning
        List<ThoughtNode> frontier = new ArrayList<>();
        frontier.add(root);

        List<ThoughtNode> allLeaves = new ArrayList<>();

        // The timeout is checked only between levels, so a level that starts in time runs to its
        // end with all its LLM calls. A zero timeout skips the loop, leaving the root to be
        // answered as the only leaf below.
        while (!frontier.isEmpty() && Duration.between(start, Instant.now()).compareTo(timeout) < 0) {
            List<ThoughtNode> nextFrontier = new ArrayList<>();

            for (ThoughtNode node : frontier) {
                // A node at maxDepth is never expanded; with maxDepth 5 the deepest children
                // created are at depth 5.
                if (node.getDepth() >= maxDepth) {
                    // Max depth reached, evaluate as final
                    generateFinalAnswer(node, problem);
                    allLeaves.add(node);
                    maxDepthReached = Math.max(maxDepthReached, node.getDepth());
                    continue;
                }

                // Generate multiple thoughts (branching)
                List<String> candidateThoughts = generateThoughts(problem, node);
                // nextFrontier is shared by every node of the level, so this size snapshot is what
                // lets the check below tell whether this node itself added a survivor.
                int frontierBefore = nextFrontier.size();

                // An empty list from a failed generation leaves this node with no children.
                for (int i = 0; i < candidateThoughts.size(); i++) {
                    String thought = candidateThoughts.get(i);
                    ThoughtNode child = node.addChild(
                            String.format("n%d", nodeCount.getAndIncrement()),
                            thought);

                    // Evaluate the branch
                    double score = evaluator.evaluate(child, problem);
                    child.setScore(score);
                    log.debug("Node {} score: {}", child.getId(), score);

                    // Pruning decision
                    if (shouldPrune(child)) {
                        child.prune();
                        prunedCount.incrementAndGet();
                    } else {
                        nextFrontier.add(child);
                    }

                    // Pruned children still count toward the deepest level reached.
                    maxDepthReached = Math.max(maxDepthReached, child.getDepth());
                }

                // A node none of whose children survive ends its path, so it is answered and
                // kept as a leaf instead of vanishing.
                if (nextFrontier.size() == frontierBefore) {
                    generateFinalAnswer(node, problem);
                    allLeaves.add(node);
                }
            }

            // Apply pruning strategy
            frontier = applyPruning(nextFrontier);
        }

        // Generate final answers for remaining frontier nodes
        for (ThoughtNode node : frontier) {
            // Keeps a node from being answered and listed twice; contains is a linear scan of the
            // leaf list.
            if (!allLeaves.contains(node)) {
                generateFinalAnswer(node, problem);
                allLeaves.add(node);
            }
        }

        // Find best leaf
        ThoughtNode bestLeaf = allLeaves.stream()
                .max(Comparator.comparingDouble(ThoughtNode::getAverageScore))
                .orElse(null);

        // The best leaf is chosen by path average. When generating the root's thoughts failed,
        // the root itself is the only leaf.
        return ToTResult.builder()
                .root(root)
                .bestLeaf(bestLeaf)
                .allLeaves(allLeaves)
                .totalNodes(nodeCount.get())
                .prunedNodes(prunedCount.get())
                .maxDepthReached(maxDepthReached)
                .duration(Duration.between(start, Instant.now()))
                .build();
    }

    private List<String> generateThoughts(String problem, ThoughtNode node) {
        // The root's chain would only repeat the problem, so the prompt gets a fixed placeholder
        // instead.
        String reasoningSoFar = node.isRoot()
                ? "None yet"
                : node.getThoughtChain();

        String prompt = String.format(THOUGHT_GENERATION_PROMPT,
                problem, reasoningSoFar, branchingFactor);

        // Any exception from the chat call or parsing becomes an empty list, which explore treats
        // as a node with no children.
        try {
            ChatResponse response = llm.chat(prompt);
            return parseThoughts(response.getContent());
        } catch (Exception e) {
            log.warn("Failed to generate thoughts: {}", e.getMessage());
            return List.of();
        }
    }

    private List<String> parseThoughts(String response) {
        return LLMOutputParser.parseNumberedList(response, branchingFactor);
    }

    // On failure the node's final answer is left as it was (unset, so hasFinalAnswer is false),
    // yet callers still add the node as a leaf.
    private void generateFinalAnswer(ThoughtNode node, String problem) {
        String prompt = String.format(FINAL_ANSWER_PROMPT,
                problem, node.getThoughtChain());

        try {
            ChatResponse response = llm.chat(prompt);
            node.setFinalAnswer(response.getContent());
        } catch (Exception e) {
            log.warn("Failed to generate final answer: {}", e.getMessage());
        }
    }

    private boolean shouldPrune(ThoughtNode node) {
        if (node.isPruned()) {
            return true;
        }

        switch (pruning) {
            case GREEDY:
                // Only keep the best node at each level - handled in applyPruning
                return false;

            case DEPTH_LIMITED:
                return node.getDepth() > maxDepth;

            // Strictly below the threshold: with the default 0.3, a score of 0.25 is pruned and
            // 0.3 is kept.
            case BEAM_SEARCH:
            case BEST_FIRST:
                // Score-based pruning
                return node.getScore() < pruneThreshold;

            case EXHAUSTIVE:
                return false;

            default:
                return node.getScore() < pruneThreshold;
        }
    }

    private List<ThoughtNode> applyPruning(List<ThoughtNode> frontier) {
        // An empty level comes back as the same instance, which ends the loop in explore.
        if (frontier.isEmpty()) {
            return frontier;
        }

        switch (pruning) {
            // One node per level leaves a single path, chosen by each node's own score.
            case GREEDY:
                // Keep only the best node
                return frontier.stream()
                        .max(Comparator.comparingDouble(ThoughtNode::getScore))
                        .map(List::of)
                        .orElse(List.of());

            // Example with width 3: scores 0.9, 0.4, 0.7, 0.5 keep 0.9, 0.7 and 0.5.
            case BEAM_SEARCH:
                // Keep top beamWidth nodes
                return frontier.stream()
                        .sorted((a, b) -> Double.compare(b.getScore(), a.getScore()))
                        .limit(beamWidth)
                        .toList();

            // Ranks by the sum along the whole path: a child scoring 0.5 under a 0.8 parent (1.3)
            // beats a 0.7 child under a 0.4 parent (1.1).
            case BEST_FIRST:
                // Keep best nodes by cumulative score
                return frontier.stream()
                        .sorted((a, b) -> Double.compare(b.getCumulativeScore(), a.getCumulativeScore()))
                        .limit(beamWidth)
                        .toList();

            case DEPTH_LIMITED:
            case EXHAUSTIVE:
            default:
                // Keep all (already filtered by shouldPrune)
                return new ArrayList<>(frontier);
        }
    }

    /**
     * Builder for TreeOfThoughtsExecutor.
     */
    public static final class Builder {
        private LLMClient llm;
        private BranchEvaluator evaluator;
        private PruningStrategy pruning = PruningStrategy.BEAM_SEARCH;
        private int beamWidth = 3;
        private int maxDepth = 5;
        private int branchingFactor = 3;
        /**
         * Not range-checked; it only matters to strategies that compare scores in shouldPrune.
         */
        private double pruneThreshold = 0.3;
        private Duration timeout = Duration.ofMinutes(10);

        private Builder() {
        }

        public Builder llm(LLMClient llm) {
            this.llm = llm;
            return this;
        }

        public Builder evaluator(BranchEvaluator evaluator) {
            this.evaluator = evaluator;
            return this;
        }

        public Builder pruning(PruningStrategy pruning) {
            this.pruning = pruning;
            return this;
        }

        /**
         * These setters reject values below 1 at once; pruneThreshold and timeout accept anything.
         */
        public Builder beamWidth(int beamWidth) {
            if (beamWidth < 1) {
                throw new IllegalArgumentException("beamWidth must be >= 1");
            }
            this.beamWidth = beamWidth;
            return this;
        }

        public Builder maxDepth(int maxDepth) {
            if (maxDepth < 1) {
                throw new IllegalArgumentException("maxDepth must be >= 1");
            }
            this.maxDepth = maxDepth;
            return this;
        }

        public Builder branchingFactor(int branchingFactor) {
            if (branchingFactor < 1) {
                throw new IllegalArgumentException("branchingFactor must be >= 1");
            }
            this.branchingFactor = branchingFactor;
            return this;
        }

        public Builder pruneThreshold(double threshold) {
            this.pruneThreshold = threshold;
            return this;
        }

        /**
         * Must be non-null; explore compares elapsed time against it before any work and would
         * throw NullPointerException on null.
         */
        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public TreeOfThoughtsExecutor build() {
            return new TreeOfThoughtsExecutor(this);
        }
    }
}
