package com.zalsavan.norms;

import java.time.Instant;
import java.util.Objects;

/**
 * Record of a norm violation.
 * 
 * @param norm the violated norm entry
 * @param action the action that caused the violation
 * @param reason explanation of why this was a violation
 * @param timestamp when the violation occurred (defaults to now if null)
 */
public record NormViolation(
    NormEntry norm,
    String action,
    String reason,
    Instant timestamp
) {
    /**
     * Creates a violation with the current timestamp.
     * @param norm the violated norm
     * @param action the violating action
     * @param reason why it violates the norm
     */
    public NormViolation(NormEntry norm, String action, String reason) {
        this(norm, action, reason, Instant.now());
    }
    
    /**
     * Creates a violation with validation.
     */
    public NormViolation {
        Objects.requireNonNull(norm, "norm");
        Objects.requireNonNull(action, "action");
        // A null timestamp becomes the current time. Reason is not checked and may be null.
        timestamp = timestamp != null ? timestamp : Instant.now();
    }
}
