package com.zalsavan.norms;

import com.zalsavan.annotations.NormType;

import java.util.Objects;

/**
 * A single normative constraint entry.
 * 
 * @param type the norm category (OBLIGATION, PROHIBITION, PERMISSION)
 * @param condition the condition under which this norm applies
 * @param action the action affected by this norm
 * @param description human-readable explanation
 * @param priority higher values = more important (for conflict resolution)
 * @throws NullPointerException if type or action is null
 * @see com.zalsavan.annotations.Norm
 */
public record NormEntry(
        NormType type,
        String condition,
        String action,
        String description,
        int priority
) {
    
    /**
     * Creates a NormEntry with validation.
     */
    public NormEntry {
        // Only type and action are required. A null or blank condition means the norm always
        // applies, and description may be null.
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(action, "action");
    }
    
    /**
     * Returns true if this norm has a condition that must be checked.
     * When true, the norm only applies if the condition evaluates to true.
     * 
     * @return true if condition is non-null and non-blank
     */
    public boolean hasCondition() {
        // isBlank means a whitespace-only condition like "  " is treated as no condition, and the
        // evaluator is never called for it.
        return condition != null && !condition.isBlank();
    }
}
