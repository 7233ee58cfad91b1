package com.zalsavan.reasoning;

/**
 * Interface for thought nodes that can be evaluated.
 */
public interface Evaluable {

    /**
     * Get the node's unique identifier.
     */
    String getId();

    /**
     * Get the node's thought text.
     */
    String getThought();

    /**
     * Get the full chain of thoughts leading to this node.
     */
    String getThoughtChain();

    /**
     * Get the depth of this node in the tree.
     */
    int getDepth();
}
