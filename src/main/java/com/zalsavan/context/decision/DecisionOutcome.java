/*
 * An immutable result of a decision: a required status plus optional result text, error, effects,
 * metrics, timing and feedback. success, failure, partial and pending return a builder with the
 * status already set, so callers chain the remaining fields and then call build. Optional fields
 * come back wrapped in Optional, while effects and metrics are always non-null collections.
 */
package com.zalsavan.context.decision;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * What came of a decision.
 */
public final class DecisionOutcome {
    private final OutcomeStatus status;
    private final String result;
    private final OutcomeError error;
    private final List<String> effects;
    private final Map<String, Object> metrics;
    private final Duration executionTime;
    private final String feedback;

    /**
     * How the decision turned out.
     */
    public enum OutcomeStatus {
        SUCCESS,
        FAILED,
        PARTIAL,
        PENDING
    }

    /**
     * An error the decision ran into.
     */
    public record OutcomeError(String code, String message, String details, boolean recoverable) {}

    private DecisionOutcome(Builder builder) {
        // A builder that came from builder() without status() fails here with a
        // NullPointerException naming "status".
        this.status = Objects.requireNonNull(builder.status, "status");
        this.result = builder.result;
        this.error = builder.error;
        // The list is copied at build, so changes to the caller's list afterwards do not reach the
        // outcome; a null entry makes build throw.
        this.effects = List.copyOf(builder.effects);
        // Metrics are copied and wrapped, so nulls are allowed as values and a LinkedHashMap
        // passed in keeps its order.
        this.metrics = Collections.unmodifiableMap(new LinkedHashMap<>(builder.metrics));
        this.executionTime = builder.executionTime;
        this.feedback = builder.feedback;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder success() {
        return builder().status(OutcomeStatus.SUCCESS);
    }

    public static Builder failure() {
        return builder().status(OutcomeStatus.FAILED);
    }

    public static Builder partial() {
        return builder().status(OutcomeStatus.PARTIAL);
    }

    public static Builder pending() {
        return builder().status(OutcomeStatus.PENDING);
    }

    public OutcomeStatus getStatus() {
        return status;
    }

    /** The result text, or null. */
    public String getResult() {
        return result;
    }

    public Optional<OutcomeError> getError() {
        return Optional.ofNullable(error);
    }

    public List<String> getEffects() {
        return effects;
    }

    public Map<String, Object> getMetrics() {
        return metrics;
    }

    public Optional<Duration> getExecutionTime() {
        return Optional.ofNullable(executionTime);
    }

    public Optional<String> getFeedback() {
        return Optional.ofNullable(feedback);
    }

    /**
     * Builder for DecisionOutcome.
     */
    public static final class Builder {
        private OutcomeStatus status;
        private String result;
        private OutcomeError error;
        /**
         * Both default to empty, so build works even when effects() and metrics() are never
         * called.
         */
        private List<String> effects = List.of();
        private Map<String, Object> metrics = Map.of();
        private Duration executionTime;
        private String feedback;

        private Builder() {}

        public Builder status(OutcomeStatus status) {
            this.status = status;
            return this;
        }

        public Builder result(String result) {
            this.result = result;
            return this;
        }

        public Builder error(OutcomeError error) {
            this.error = error;
            return this;
        }

        public Builder error(String code, String message) {
            // The short form records no details and marks the error not recoverable.
            return error(new OutcomeError(code, message, null, false));
        }

        public Builder effects(List<String> effects) {
            // Null resets the field to empty, so the constructor never copies a null list.
            this.effects = effects != null ? effects : List.of();
            return this;
        }

        public Builder metrics(Map<String, Object> metrics) {
            this.metrics = metrics != null ? metrics : Map.of();
            return this;
        }

        public Builder executionTime(Duration executionTime) {
            this.executionTime = executionTime;
            return this;
        }

        public Builder feedback(String feedback) {
            this.feedback = feedback;
            return this;
        }

        public DecisionOutcome build() {
            return new DecisionOutcome(this);
        }
    }
}
