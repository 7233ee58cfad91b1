/*
 * Represents one scored thought in a directed graph whose nodes link to both their parents and
 * their children. Links are made only through root, addChild and merge: each sets the new node's
 * parents at construction and appends it to each parent's children list. Chain and depth follow
 * the first parent only, and setScore is the only way a node becomes evaluated.
 */
package com.zalsavan.reasoning.got;

import com.zalsavan.reasoning.Evaluable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * 思维图节点——表示思维图中的一个思维。Graph-of-Thought node representing a thought in the graph.
 * <p>
 * 每个节点包含LLM生成的推理步骤，追踪其父节点和子节点。
 * <p>
 * Each node knows its parents and children, enabling the graph structure.
 */
public final class GoTNode implements Evaluable {

    private final String id;
    private final String thought;
    private final GoTOperation operation;
    private final List<GoTNode> parents;
    private final List<GoTNode> children;
    /**
     * score stays 0.0 and evaluated stays false until setScore is called, so an unscored node can
     * be told apart from one scored zero.
     */
    private double score;
    private boolean evaluated;

    private GoTNode(String id, String thought, GoTOperation operation, List<GoTNode> parents) {
        this.id = Objects.requireNonNull(id);
        this.thought = Objects.requireNonNull(thought);
        this.operation = operation;
        this.parents = new ArrayList<>(parents);
        this.children = new ArrayList<>();
        this.score = 0.0;
        this.evaluated = false;
    }

    /**
     * 创建根节点。Create a root node.
     */
    public static GoTNode root(String thought) {
        // Every root gets the fixed id "root", a null operation and no parents.
        return new GoTNode("root", thought, null, List.of());
    }

    /**
     * 创建子节点。Create a child node.
     */
    public GoTNode addChild(String id, String thought, GoTOperation operation) {
        GoTNode child = new GoTNode(id, thought, operation, List.of(this));
        children.add(child);
        return child;
    }

    /**
     * 创建合并节点。Create a merged node from multiple parents.
     */
    public static GoTNode merge(String id, String thought, List<GoTNode> parents) {
        // The merged node takes all given parents in order and is appended to each parent's
        // children. It is reachable from every one of those branches, but its chain and depth
        // follow only the first parent.
        GoTNode merged = new GoTNode(id, thought, GoTOperation.AGGREGATE, parents);
        for (GoTNode parent : parents) {
            parent.children.add(merged);
        }
        return merged;
    }

    // ---- Getters ----

    @Override
    public String getId() { return id; }

    @Override
    public String getThought() { return thought; }

    public GoTOperation getOperation() { return operation; }

    /**
     * Both getters return unmodifiable copies, so callers cannot change the node's own link lists
     * through them.
     */
    public List<GoTNode> getParents() { return List.copyOf(parents); }

    public List<GoTNode> getChildren() { return List.copyOf(children); }

    public double getScore() { return score; }

    public boolean isEvaluated() { return evaluated; }

    public boolean isLeaf() { return children.isEmpty(); }

    public boolean isRoot() { return parents.isEmpty(); }

    public boolean isMergeNode() { return parents.size() > 1; }

    @Override
    public String getThoughtChain() {
        StringBuilder chain = new StringBuilder();
        Deque<String> thoughts = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        GoTNode current = this;
        // Walks up through first parents, pushing each thought so that popping gives root-first
        // order. For root "P", child "A" and grandchild "B", the result is "P -> A -> B". The
        // visited set stops the walk when an id repeats.
        while (current != null && visited.add(current.id)) {
            thoughts.push(current.thought);
            current = current.parents.isEmpty() ? null : current.parents.getFirst();
        }
        while (!thoughts.isEmpty()) {
            if (!chain.isEmpty()) chain.append(" -> ");
            chain.append(thoughts.pop());
        }
        return chain.toString();
    }

    @Override
    public int getDepth() {
        int depth = 0;
        Set<String> visited = new HashSet<>();
        GoTNode current = this;
        // Counts first-parent edges up to a node without parents: a root is 0, its child is 1, and
        // a merge node is one deeper than its first parent.
        while (!current.parents.isEmpty() && visited.add(current.id)) {
            current = current.parents.getFirst();
            depth++;
        }
        return depth;
    }

    /**
     * Setting any score, including 0.0, marks the node evaluated.
     */
    public void setScore(double score) {
        this.score = score;
        this.evaluated = true;
    }

    @Override
    public String toString() {
        return "GoTNode{id='%s', op=%s, score=%.2f, parents=%d, children=%d}"
                .formatted(id, operation, score, parents.size(), children.size());
    }
}
