/*
 * An immutable account of how a decision was reached. The builder appends steps, rejected
 * alternatives, assumptions and uncertainties in call order, and sets a summary and a confidence.
 * build copies every list, so the built object does not change with the builder. simple() covers
 * the case with only a summary and a confidence. DecisionTrace.explainWhy prints these lists one
 * line per entry.
 */
package com.zalsavan.context.decision;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * How a decision was reached: the steps, the alternatives set aside, assumptions, uncertainties,
 * a summary and a confidence.
 */
public final class DecisionReasoning {
    private final List<ReasoningStep> steps;
    private final List<Alternative> consideredAlternatives;
    private final List<String> assumptions;
    private final List<String> uncertainties;
    private final String summary;
    /**
     * No range check is applied. explainWhy multiplies this by 100, so 0.8 reads as "Confidence:
     * 80%", and a value above 1 shows as more than 100%.
     */
    private final double confidence;

    /**
     * One reasoning step of a type such as "inference"; details are never null.
     */
    public record ReasoningStep(String description, String type, Map<String, Object> details) {
        public ReasoningStep {
            // Map.copyOf throws on null keys or values inside details.
            details = details != null ? Map.copyOf(details) : Map.of();
        }
    }

    /**
     * An option that was considered, and why it was not taken.
     */
    public record Alternative(String name, String reason, boolean rejected) {}

    private DecisionReasoning(Builder builder) {
        // Each list is copied at build, and a null entry added through the builder makes build
        // throw.
        this.steps = List.copyOf(builder.steps);
        this.consideredAlternatives = List.copyOf(builder.alternatives);
        this.assumptions = List.copyOf(builder.assumptions);
        this.uncertainties = List.copyOf(builder.uncertainties);
        this.summary = builder.summary;
        this.confidence = builder.confidence;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static DecisionReasoning simple(String summary, double confidence) {
        return builder().summary(summary).confidence(confidence).build();
    }

    public List<ReasoningStep> getSteps() {
        return steps;
    }

    public List<Alternative> getConsideredAlternatives() {
        return consideredAlternatives;
    }

    public List<String> getAssumptions() {
        return assumptions;
    }

    public List<String> getUncertainties() {
        return uncertainties;
    }

    /** The summary, or null. */
    public String getSummary() {
        return summary;
    }

    public double getConfidence() {
        return confidence;
    }

    /**
     * Builder for DecisionReasoning; confidence defaults to 0.5.
     */
    public static final class Builder {
        private final List<ReasoningStep> steps = new ArrayList<>();
        private final List<Alternative> alternatives = new ArrayList<>();
        private final List<String> assumptions = new ArrayList<>();
        private final List<String> uncertainties = new ArrayList<>();
        private String summary;
        /**
         * The default applies even when no confidence is given, so simple-looking traces still
         * report 50%.
         */
        private double confidence = 0.5;

        private Builder() {}

        public Builder step(String description, String type) {
            // Steps added this way always have empty details.
            steps.add(new ReasoningStep(description, type, null));
            return this;
        }

        /**
         * Add an alternative that was rejected for the given reason.
         */
        public Builder alternative(String name, String reason) {
            // Alternatives added through the builder are always marked rejected.
            alternatives.add(new Alternative(name, reason, true));
            return this;
        }

        public Builder assumption(String assumption) {
            assumptions.add(assumption);
            return this;
        }

        public Builder uncertainty(String uncertainty) {
            uncertainties.add(uncertainty);
            return this;
        }

        public Builder summary(String summary) {
            this.summary = summary;
            return this;
        }

        /**
         * The value is stored as given, without clamping.
         */
        public Builder confidence(double confidence) {
            this.confidence = confidence;
            return this;
        }

        public DecisionReasoning build() {
            return new DecisionReasoning(this);
        }
    }
}
