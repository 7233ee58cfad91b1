package com.zalsavan.reasoning;

/**
 * Strategy for generating thoughts and pruning branches.
 */
public enum PruningStrategy {
    /** Keep top K branches at each level */
    BEAM_SEARCH,
    /** Take highest-scoring thought always */
    BEST_FIRST,
    /** Stop at fixed depth */
    DEPTH_LIMITED,
    /** Monte Carlo Tree Search */
    MCTS,
    /** Single path, no backtracking */
    GREEDY,
    /** Explore all branches (expensive) */
    EXHAUSTIVE
}
