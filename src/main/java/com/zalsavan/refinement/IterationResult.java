package com.zalsavan.refinement;

/**
 * Result of a single refinement iteration
 */
public record IterationResult(
        int iterationNumber,
        String output,
        EvaluationResult evaluation,
        long durationMillis,
        int tokenCount,
        String refinementPrompt  // What feedback was given to refine this
) {
}
