package com.zalsavan.fsm;

/**
 * Guard - Condition for transition execution.
 * 
 * <p>Guards determine whether a transition is allowed to fire based on
 * the current state machine context.
 * 
 * <h3>Usage:</h3>
 * <pre>{@code
 * // Lambda guard
 * Guard keysExist = ctx -> ctx.has(StateKeys.KEY1);
 * 
 * // Composite guards
 * Guard both = Guard.always().and(hasRequired);
 * Guard either = hasKey1.or(hasKey2);
 * Guard notBlocked = isRetryAllowed.negate();
 * }</pre>
 */
@FunctionalInterface
public interface Guard {

    /**
     * Evaluate the guard condition.
     * 
     * @param context The state machine context
     * @return true if the transition should be allowed
     */
    boolean evaluate(StateMachineContext context);

    // === Factory Methods ===

    /**
     * Guard that always returns true.
     */
    static Guard always() {
        return ctx -> true;
    }

    /**
     * Guard that always returns false.
     */
    static Guard never() {
        return ctx -> false;
    }

    /**
     * Guard that checks if a context key exists.
     */
    static Guard hasKey(String key) {
        return ctx -> ctx.has(key);
    }

    /**
     * Guard that checks if a context key equals a value.
     */
    static Guard equals(String key, Object value) {
        return ctx -> {
            Object actual = ctx.get(key);
            // A null expected value matches only when ctx.get returns null. Otherwise equals runs
            // on the expected value, so actual may safely be null.
            return value == null ? actual == null : value.equals(actual);
        };
    }

    /**
     * Guard that checks if a numeric context value is greater than threshold.
     */
    static Guard greaterThan(String key, double threshold) {
        return ctx -> {
            // A missing value makes the guard false instead of throwing.
            Number value = ctx.get(key);
            // The comparison is strict: a value equal to the threshold fails. For example,
            // greaterThan("n", 5) is false for 5.
            return value != null && value.doubleValue() > threshold;
        };
    }

    /**
     * Guard that checks if a numeric context value is less than threshold.
     */
    static Guard lessThan(String key, double threshold) {
        return ctx -> {
            Number value = ctx.get(key);
            return value != null && value.doubleValue() < threshold;
        };
    }

    /**
     * Guard based on current event data.
     */
    static Guard eventDataEquals(String key, Object value) {
        return ctx -> {
            var event = ctx.getCurrentEvent();
            // The guard is false, not an error, when no event has been set on the context.
            if (event == null) return false;
            Object actual = event.getData(key);
            return value == null ? actual == null : value.equals(actual);
        };
    }

    // === Composite Methods ===

    /**
     * Combine with AND logic.
     */
    default Guard and(Guard other) {
        // This is short-circuit: other is never evaluated when this guard is false, so its side
        // effects are skipped.
        return ctx -> this.evaluate(ctx) && other.evaluate(ctx);
    }

    /**
     * Combine with OR logic.
     */
    default Guard or(Guard other) {
        // other is evaluated only when this guard is false.
        return ctx -> this.evaluate(ctx) || other.evaluate(ctx);
    }

    /**
     * Negate the guard.
     */
    default Guard negate() {
        return ctx -> !this.evaluate(ctx);
    }
}
