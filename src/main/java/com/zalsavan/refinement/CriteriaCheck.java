package com.zalsavan.refinement;

/**
 * A single completion criteria check
 */
public interface CriteriaCheck {

    /**
     * Get the name of this check
     */
    String getName();

    /**
     * Evaluate the check against the output
     */
    CheckResult evaluate(String output);

    /**
     * Check if this is a required check (must pass for completion)
     */
    default boolean isRequired() {
        // Overriding this to false lets a failure lower the overall score without blocking
        // allCriteriaMet.
        return true;
    }

    /**
     * Get human-readable description of what this check validates
     */
    default String getDescription() {
        return getName();
    }
}
