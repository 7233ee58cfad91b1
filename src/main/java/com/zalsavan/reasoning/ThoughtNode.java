package com.zalsavan.reasoning;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A node in the Tree of Thoughts structure.
 *
 * <p>Represents a single reasoning step or state. Can have multiple children
 * (branches) representing different reasoning paths.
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
public final class ThoughtNode implements Evaluable {

    private final String id;
    private final String thought;
    private final int depth;
    private final ThoughtNode parent;
    private final List<ThoughtNode> children;

    private double score;
    private boolean evaluated;
    private boolean pruned;
    private String finalAnswer;

    // id and thought must be non-null, and build() fails fast otherwise. A node always starts
    // unpruned with an empty child list of its own, which only addChild grows.
    private ThoughtNode(Builder builder) {
        this.id = Objects.requireNonNull(builder.id, "id");
        this.thought = Objects.requireNonNull(builder.thought, "thought");
        this.depth = builder.depth;
        this.parent = builder.parent;
        this.children = new ArrayList<>();
        this.score = builder.score;
        this.evaluated = builder.evaluated;
        this.pruned = false;
    }

    /**
     * Creates a root node.
     *
     * @param thought the initial thought
     * @return new root node
     */
    public static ThoughtNode root(String thought) {
        // Every root shares the id "root" and has no parent, depth 0, score 0.0 and is not
        // evaluated. Its thought is the problem text itself.
        return builder()
                .id("root")
                .thought(thought)
                .depth(0)
                .build();
    }

    /**
     * Adds a child thought to this node.
     *
     * @param id the child ID
     * @param thought the thought content
     * @return the new child node
     */
    public ThoughtNode addChild(String id, String thought) {
        // A child's depth is always its parent's depth plus one, and its parent link is set here,
        // so getPath and isRoot stay consistent. Duplicate ids are not checked.
        ThoughtNode child = builder()
                .id(id)
                .thought(thought)
                .depth(this.depth + 1)
                .parent(this)
                .build();

        children.add(child);
        return child;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getThought() {
        return thought;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    public Optional<ThoughtNode> getParent() {
        return Optional.ofNullable(parent);
    }

    // This is an unmodifiable snapshot, so callers cannot add children except through addChild.
    public List<ThoughtNode> getChildren() {
        return List.copyOf(children);
    }

    public double getScore() {
        return score;
    }

    // Any score, including 0.0, marks the node as evaluated.
    public void setScore(double score) {
        this.score = score;
        this.evaluated = true;
    }

    public boolean isEvaluated() {
        return evaluated;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isPruned() {
        return pruned;
    }

    public void prune() {
        this.pruned = true;
    }

    public String getFinalAnswer() {
        return finalAnswer;
    }

    public void setFinalAnswer(String finalAnswer) {
        this.finalAnswer = finalAnswer;
    }

    // A null, empty or whitespace-only answer counts as no answer.
    public boolean hasFinalAnswer() {
        return finalAnswer != null && !finalAnswer.isBlank();
    }

    /**
     * Gets the path from root to this node.
     *
     * @return list of nodes from root to this
     */
    public List<ThoughtNode> getPath() {
        // This walks the parent links upward and inserts each node at the front, so the list runs
        // from the root to this node. It is never empty.
        List<ThoughtNode> path = new ArrayList<>();
        ThoughtNode current = this;
        while (current != null) {
            path.add(0, current);
            current = current.parent;
        }
        return path;
    }

    /**
     * Gets the thought chain as a string.
     *
     * @return concatenated thoughts from root to this
     */
    @Override
    public String getThoughtChain() {
        // For example, root "P", child "A" and grandchild "B" give "P -> A -> B". The root's
        // thought is included.
        StringBuilder chain = new StringBuilder();
        for (ThoughtNode node : getPath()) {
            if (!chain.isEmpty()) {
                chain.append(" -> ");
            }
            chain.append(node.thought);
        }
        return chain.toString();
    }

    /**
     * Gets the cumulative score from root to this node.
     *
     * @return sum of scores along the path
     */
    public double getCumulativeScore() {
        double sum = 0;
        for (ThoughtNode node : getPath()) {
            sum += node.score;
        }
        return sum;
    }

    /**
     * Gets the average score along the path.
     *
     * @return average score
     */
    public double getAverageScore() {
        // The path always holds this node, so the empty branch cannot be reached. The root's score
        // counts in both sum and size. For example, scores 0.0, 0.8 and 0.6 give 1.4 / 3 ≈ 0.467.
        List<ThoughtNode> path = getPath();
        if (path.isEmpty()) {
            return 0;
        }
        return getCumulativeScore() / path.size();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return String.format("ThoughtNode{id='%s', depth=%d, score=%.2f, children=%d}",
                id, depth, score, children.size());
    }

    /**
     * Builder for ThoughtNode.
     */
    public static final class Builder {
        private String id;
        private String thought;
        private int depth = 0;
        private ThoughtNode parent;
        private double score = 0.0;
        private boolean evaluated = false;

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder thought(String thought) {
            this.thought = thought;
            return this;
        }

        public Builder depth(int depth) {
            this.depth = depth;
            return this;
        }

        public Builder parent(ThoughtNode parent) {
            this.parent = parent;
            return this;
        }

        /**
         * Setting a score here also marks the node evaluated. Skipping it leaves 0.0 and
         * unevaluated.
         */
        public Builder score(double score) {
            this.score = score;
            this.evaluated = true;
            return this;
        }

        public ThoughtNode build() {
            return new ThoughtNode(this);
        }
    }
}
