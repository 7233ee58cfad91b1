package com.zalsavan.refinement;

/**
 * Result of evaluating a criteria check
 */
public record CheckResult(
    String checkName,
    boolean passed,
    String message,
    double score
) {

    public CheckResult(String checkName, boolean passed, String message) {
        // The score is derived from passed alone, either 1.0 or 0.0.
        this(checkName, passed, message, passed ? 1.0 : 0.0);
    }

    /**
     * Create a passing result
     */
    public static CheckResult pass(String checkName) {
        return new CheckResult(checkName, true, "Check passed", 1.0);
    }

    /**
     * Create a passing result with message
     */
    public static CheckResult pass(String checkName, String message) {
        return new CheckResult(checkName, true, message, 1.0);
    }

    /**
     * Create a failing result
     */
    public static CheckResult fail(String checkName, String message) {
        return new CheckResult(checkName, false, message, 0.0);
    }

    /**
     * Create a partial result (passes when score is at least 0.5)
     */
    public static CheckResult partial(String checkName, String message, double score) {
        // 0.5 is the pass boundary. For example, 0.5 passes and 0.49 fails. The score is not
        // range-checked.
        return new CheckResult(checkName, score >= 0.5, message, score);
    }
}
