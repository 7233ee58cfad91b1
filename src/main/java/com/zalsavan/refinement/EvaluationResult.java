package com.zalsavan.refinement;

import java.util.List;

/**
 * Result of evaluating all completion criteria
 * <p>
 * Contains which checks passed/failed and an overall score.
 * Higher score = closer to meeting criteria.
 * <p>
 * Part of the self-refinement system.
 */
public record EvaluationResult(
        boolean allCriteriaMet,
        List<CheckResult> passed,
        List<CheckResult> failed,
        double overallScore,
        String summary
) {
    /**
     * Get list of failure reasons from all failed checks
     */
    public List<String> getFailureReasons() {
        // Messages follow the order the checks ran. An exception-based failure may carry a "null"
        // detail from getMessage().
        return failed.stream()
                .map(CheckResult::message)
                .toList();
    }

    /**
     * Get count of passed checks
     */
    public int passedCount() {
        return passed.size();
    }

    /**
     * Get count of failed checks
     */
    public int failedCount() {
        return failed.size();
    }

}
