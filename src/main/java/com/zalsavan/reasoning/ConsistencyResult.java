/*
 * Immutable outcome of a self-consistency vote: the winning answer, its confidence, every sampled
 * ReasoningPath and how many paths gave each answer. Values are collected in the Builder and
 * frozen by the private constructor, which requires an answer and takes unmodifiable copies of the
 * path list and the count map.
 */
package com.zalsavan.reasoning;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Result of self-consistency voting.
 */
public final class ConsistencyResult {
    private final String consensusAnswer;
    private final double confidence;
    private final List<ReasoningPath> allPaths;
    private final Map<String, Integer> answerCounts;
    private final int totalPaths;

    private ConsistencyResult(Builder builder) {
        // Building fails with a NullPointerException if consensusAnswer was never set; List.copyOf
        // and Map.copyOf likewise reject a null collection or any null element, key or value.
        this.consensusAnswer = Objects.requireNonNull(builder.consensusAnswer, "consensusAnswer");
        this.confidence = builder.confidence;
        this.allPaths = List.copyOf(builder.allPaths);
        this.answerCounts = Map.copyOf(builder.answerCounts);
        this.totalPaths = builder.totalPaths;
    }

    public String getConsensusAnswer() { return consensusAnswer; }
    public double getConfidence() { return confidence; }
    public List<ReasoningPath> getAllPaths() { return allPaths; }
    public Map<String, Integer> getAnswerCounts() { return answerCounts; }
    public int getTotalPaths() { return totalPaths; }

    /**
     * Confidence is stored as given, so both checks are plain comparisons; isConfident is
     * inclusive, e.g. 0.6 against a threshold of 0.6 returns true.
     */
    public boolean isUnanimous() { return confidence >= 1.0; }
    public boolean isConfident(double threshold) { return confidence >= threshold; }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String consensusAnswer;
        private double confidence;
        /**
         * Empty defaults let build succeed when no paths or counts are supplied.
         */
        private List<ReasoningPath> allPaths = List.of();
        private Map<String, Integer> answerCounts = Map.of();
        private int totalPaths;

        private Builder() {}

        public Builder consensusAnswer(String consensusAnswer) { this.consensusAnswer = consensusAnswer; return this; }
        public Builder confidence(double confidence) { this.confidence = confidence; return this; }
        public Builder allPaths(List<ReasoningPath> allPaths) { this.allPaths = allPaths; return this; }
        public Builder answerCounts(Map<String, Integer> answerCounts) { this.answerCounts = answerCounts; return this; }
        public Builder totalPaths(int totalPaths) { this.totalPaths = totalPaths; return this; }

        public ConsistencyResult build() {
            return new ConsistencyResult(this);
        }
    }

    @Override
    public String toString() {
        // Confidence prints with two decimals, e.g. two out of three paths agreeing (0.666...)
        // shows as 0.67.
        return String.format("ConsistencyResult{answer='%s', confidence=%.2f, paths=%d}",
            consensusAnswer, confidence, totalPaths);
    }
}
