package com.zalsavan.reasoning;

/**
 * How to aggregate the solutions.
 */
public enum Aggregation {
    /** Each branch votes; most common answer wins */
    MAJORITY_VOTE,
    /** Vote weighted by evaluation scores */
    WEIGHTED_VOTE,
    /** All branches must agree (or return no consensus) */
    UNANIMOUS,
    /** Must exceed minimum similarity threshold */
    THRESHOLD,
    /** Use LLM to synthesize a final answer */
    LLM_SYNTHESIS
}
