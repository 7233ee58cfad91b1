/*
 * Keeps a running log of one optimization: the scored prompt of each iteration and each strategy
 * that raised the score, all stamped with the time they were recorded. Iteration 0 should be
 * recorded first, because that call sets the baseline used by getImprovement; the latest record is
 * taken as the current prompt and score. hasConverged inspects the last three scores. markComplete
 * sets the reason and end time that isComplete and getDurationMillis read. The lists are mutable
 * inside and handed out as copies.
 */
package com.zalsavan.prompt.optimizer;

import com.zalsavan.prompt.strategy.PromptStrategy;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the optimization process.
 */
public class OptimizationSession {

    private final String originalPrompt;
    /**
     * Captured at construction, so the duration counts from creation rather than from the first
     * recorded iteration.
     */
    private final Instant startTime;
    private final List<IterationRecord> iterations;
    private final List<StrategyRecord> strategiesApplied;
    /**
     * Null until markComplete runs; isComplete tests only for its presence.
     */
    private String completionReason;
    private Instant endTime;
    /**
     * Set only by a call with iteration number 0 and stays 0 otherwise; recording 0 again
     * overwrites it.
     */
    private float initialScore;

    public OptimizationSession(String originalPrompt) {
        this.originalPrompt = originalPrompt;
        this.startTime = Instant.now();
        this.iterations = new ArrayList<>();
        this.strategiesApplied = new ArrayList<>();
    }

    public void recordIteration(int iteration, String prompt, float score) {
        // The number passed in decides this, not the position in the list.
        if (iteration == 0) {
            this.initialScore = score;
        }
        iterations.add(new IterationRecord(iteration, prompt, score, Instant.now()));
    }

    public void recordStrategy(PromptStrategy strategy, float score) {
        strategiesApplied.add(new StrategyRecord(strategy, score, Instant.now()));
    }

    /**
     * Calling again replaces both the reason and the end time.
     */
    public void markComplete(String reason) {
        this.completionReason = reason;
        this.endTime = Instant.now();
    }

    public boolean hasConverged() {
        // Convergence needs three records, so with iteration 0 logged it can first hold after
        // round 2.
        if (iterations.size() < 3) return false;

        int size = iterations.size();
        float recent1 = iterations.get(size - 1).score;
        float recent2 = iterations.get(size - 2).score;
        float recent3 = iterations.get(size - 3).score;

        // Check if scores are within epsilon of each other
        float maxDiff = Math.max(
                Math.abs(recent1 - recent2),
                Math.abs(recent2 - recent3)
        );

        // Both consecutive gaps among the last three scores must be under 0.01; 0.80, 0.805, 0.81
        // gives gaps of 0.005 each and counts as converged.
        return maxDiff < 0.01f;
    }

    public boolean isComplete() {
        return completionReason != null;
    }

    public int getIterationCount() {
        return iterations.size();
    }

    public float getImprovement() {
        // Latest score minus baseline, e.g. 0.62 rising to 0.80 gives 0.18; with no records the
        // result is 0.
        if (iterations.isEmpty()) return 0f;
        float finalScore = iterations.get(iterations.size() - 1).score;
        return finalScore - initialScore;
    }

    public float getCurrentScore() {
        if (iterations.isEmpty()) return 0f;
        return iterations.get(iterations.size() - 1).score;
    }

    public String getOriginalPrompt() { return originalPrompt; }

    public String getCurrentPrompt() {
        // With no records yet, the original prompt is returned.
        if (iterations.isEmpty()) return originalPrompt;
        return iterations.get(iterations.size() - 1).prompt;
    }

    public List<IterationRecord> getIterations() {
        // Unmodifiable snapshots, so callers cannot alter the log through the returned list.
        return List.copyOf(iterations);
    }

    public List<StrategyRecord> getStrategiesApplied() {
        return List.copyOf(strategiesApplied);
    }

    public String getCompletionReason() { return completionReason; }

    public long getDurationMillis() {
        // While the session is still open, the duration is measured up to the current moment.
        Instant end = endTime != null ? endTime : Instant.now();
        return end.toEpochMilli() - startTime.toEpochMilli();
    }

    /**
     * Gets a human-readable summary.
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("Optimization Session Summary\n");
        sb.append("============================\n");
        sb.append("Iterations: ").append(iterations.size()).append("\n");
        sb.append("Initial Score: ").append(String.format("%.2f", initialScore)).append("\n");
        sb.append("Final Score: ").append(String.format("%.2f", getCurrentScore())).append("\n");
        sb.append("Improvement: ").append(String.format("+%.2f", getImprovement())).append("\n");
        sb.append("Duration: ").append(getDurationMillis()).append("ms\n");

        if (completionReason != null) {
            sb.append("Completed: ").append(completionReason).append("\n");
        }

        if (!strategiesApplied.isEmpty()) {
            sb.append("Strategies Applied:\n");
            for (StrategyRecord sr : strategiesApplied) {
                // Each strategy is printed through its toString, with the score that made it
                // count.
                sb.append("  - ").append(sr.strategy).append(": ").append(String.format("%.2f", sr.score)).append("\n");
            }
        }

        return sb.toString();
    }

    public record IterationRecord(int iteration, String prompt, float score, Instant timestamp) {}

    public record StrategyRecord(PromptStrategy strategy, float score, Instant timestamp) {}
}
