package com.zalsavan.refinement;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Result of a complete refinement loop execution.
 */
public record RefinementResult(
        String finalOutput,
        int iterationCount,
        List<IterationResult> history,
        RefinementStatus status,
        Duration totalDuration,
        Map<String, Object> metrics
) {
    /**
     * Returns true if refinement completed successfully (criteria met).
     */
    public boolean isSuccess() {
        return status == RefinementStatus.SUCCESS;
    }

    /**
     * Returns the last iteration result.
     */
    public IterationResult getLastIteration() {
        // Null when the loop timed out before evaluating anything.
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    /**
     * Returns the final score.
     */
    public double getFinalScore() {
        IterationResult last = getLastIteration();
        // Falls back to 0.0 with no iterations, which cannot be told apart from a real score of
        // zero.
        return last != null ? last.evaluation().overallScore() : 0.0;
    }
}
