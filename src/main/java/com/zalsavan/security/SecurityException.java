package com.zalsavan.security;

/**
 * Thrown when an operation is refused for security reasons.
 */
public class SecurityException extends RuntimeException {

    /**
     * Why the operation was refused.
     */
    public enum ViolationType {
        UNAUTHORIZED
    }

    private final ViolationType violationType;

    public SecurityException(ViolationType violationType, String message) {
        super(message);
        this.violationType = violationType;
    }

    public ViolationType getViolationType() {
        return violationType;
    }
}
