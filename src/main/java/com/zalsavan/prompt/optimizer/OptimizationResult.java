/*
 * Immutable summary of one optimization run, created through a nested builder whose fields are
 * copied once into the result. The improvement figure is not set on the builder; it is read from
 * the attached session during construction, so a result without a session reports 0 improvement.
 * Whether a run counts as improved is decided by comparing the prompt texts, not the scores, and
 * both the summary and toString rely on that check.
 */
package com.zalsavan.prompt.optimizer;

import java.util.Optional;

/**
 * Result of prompt optimization.
 */
public class OptimizationResult {

    private final String originalPrompt;
    private final String bestPrompt;
    private final float score;
    private final int iterations;
    private final float improvement;
    private final OptimizationSession session;

    private OptimizationResult(Builder builder) {
        this.originalPrompt = builder.originalPrompt;
        this.bestPrompt = builder.bestPrompt;
        this.score = builder.score;
        this.iterations = builder.iterations;
        this.session = builder.session;
        // Read once at build time, so later recordIteration calls on the same session do not
        // change this value.
        this.improvement = session != null ? session.getImprovement() : 0f;
    }

    /**
     * Original and best prompt are the same, with zero iterations and no session, so wasImproved
     * is false and improvement is 0.
     */
    public static OptimizationResult noImprovement(String prompt, float score) {
        return builder()
                .originalPrompt(prompt)
                .bestPrompt(prompt)
                .score(score)
                .iterations(0)
                .build();
    }

    public String getOriginalPrompt() { return originalPrompt; }
    public String getBestPrompt() { return bestPrompt; }
    public float getScore() { return score; }
    public int getIterations() { return iterations; }
    public float getImprovement() { return improvement; }
    public Optional<OptimizationSession> getSession() { return Optional.ofNullable(session); }

    public boolean wasImproved() {
        // Compares text, not score, so originalPrompt must have been set on the builder; a prompt
        // that changed with no score gain still counts as improved.
        return !originalPrompt.equals(bestPrompt);
    }

    public float getImprovementPercentage() {
        // Improvement is an absolute score difference rather than a change relative to the initial
        // score, so 0.15 becomes 15.0.
        return improvement * 100f;
    }

    /**
     * Gets a human-readable summary.
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("Optimization Result\n");
        sb.append("===================\n");
        sb.append("Iterations: ").append(iterations).append("\n");
        // String.format uses the default locale here, so the decimal separator can differ between
        // machines.
        sb.append("Final Score: ").append(String.format("%.2f", score)).append("\n");
        sb.append("Improved: ").append(wasImproved() ? "Yes" : "No").append("\n");

        if (wasImproved()) {
            // Printed only when the prompt text changed; an improvement of 0.123 prints "+12.3%".
            sb.append("Improvement: ").append(String.format("+%.1f%%", getImprovementPercentage())).append("\n");
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return "OptimizationResult{" +
                "score=" + score +
                ", iterations=" + iterations +
                ", improved=" + wasImproved() +
                '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields left unset keep Java defaults: null prompts, score 0, iterations 0 and no session.
     */
    public static class Builder {
        private String originalPrompt;
        private String bestPrompt;
        private float score;
        private int iterations;
        private OptimizationSession session;

        public Builder originalPrompt(String originalPrompt) {
            this.originalPrompt = originalPrompt;
            return this;
        }

        public Builder bestPrompt(String bestPrompt) {
            this.bestPrompt = bestPrompt;
            return this;
        }

        public Builder score(float score) {
            this.score = score;
            return this;
        }

        public Builder iterations(int iterations) {
            this.iterations = iterations;
            return this;
        }

        public Builder session(OptimizationSession session) {
            this.session = session;
            return this;
        }

        public OptimizationResult build() {
            return new OptimizationResult(this);
        }
    }
}
