/*
 * Immutable record of one sampled reasoning run: its id, the full reasoning text, the answer
 * pulled from it, the sampling temperature, the token count and the elapsed time. Instances are
 * made only through the Builder, and ConsistencyResult keeps a list of them.
 */
package com.zalsavan.reasoning;

import java.time.Duration;
import java.util.Objects;

/**
 * A single reasoning path in self-consistency sampling.
 */
public final class ReasoningPath {
    private final int pathId;
    private final String reasoningChain;
    private final String extractedAnswer;
    private final double temperature;
    private final int tokenCount;
    private final Duration duration;

    /**
     * reasoningChain and extractedAnswer must be set before build or a NullPointerException is
     * thrown; pathId, temperature and tokenCount default to 0 when never set.
     */
    private ReasoningPath(Builder builder) {
        this.pathId = builder.pathId;
        this.reasoningChain = Objects.requireNonNull(builder.reasoningChain, "reasoningChain");
        this.extractedAnswer = Objects.requireNonNull(builder.extractedAnswer, "extractedAnswer");
        this.temperature = builder.temperature;
        this.tokenCount = builder.tokenCount;
        this.duration = builder.duration;
    }

    public int getPathId() { return pathId; }
    public String getReasoningChain() { return reasoningChain; }
    public String getExtractedAnswer() { return extractedAnswer; }
    public double getTemperature() { return temperature; }
    public int getTokenCount() { return tokenCount; }
    public Duration getDuration() { return duration; }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int pathId;
        private String reasoningChain;
        private String extractedAnswer;
        private double temperature;
        private int tokenCount;
        /**
         * Duration starts at zero so a path built without timing still has a value; passing null
         * to duration() replaces that default.
         */
        private Duration duration = Duration.ZERO;

        private Builder() {}

        public Builder pathId(int pathId) { this.pathId = pathId; return this; }
        public Builder reasoningChain(String reasoningChain) { this.reasoningChain = reasoningChain; return this; }
        public Builder extractedAnswer(String extractedAnswer) { this.extractedAnswer = extractedAnswer; return this; }
        public Builder temperature(double temperature) { this.temperature = temperature; return this; }
        public Builder tokenCount(int tokenCount) { this.tokenCount = tokenCount; return this; }
        public Builder duration(Duration duration) { this.duration = duration; return this; }

        public ReasoningPath build() {
            return new ReasoningPath(this);
        }
    }

    @Override
    public String toString() {
        // Only the id, answer and temperature are shown, the temperature with two decimals, e.g.
        // 0.7 prints as 0.70; the reasoning chain is left out.
        return String.format("ReasoningPath{id=%d, answer='%s', temp=%.2f}",
            pathId, extractedAnswer, temperature);
    }
}
