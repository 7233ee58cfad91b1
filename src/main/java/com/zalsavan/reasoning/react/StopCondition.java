package com.zalsavan.reasoning.react;

import java.util.Locale;
import java.util.Objects;

/**
 * Enhanced stop condition for ReAct agents.
 * <p>
 * Supports multiple built-in conditions and custom logic.
 */
@FunctionalInterface
public interface StopCondition {

    /**
     * Check if execution should stop.
     *
     * @param step the most recent step
     * @param ctx context with run state
     * @return true if should stop
     */
    boolean shouldStop(ReActStep step, StopContext ctx);

    /**
     * Context object holding state for stop condition evaluation.
     */
    class StopContext {
        /**
         * Holds state across calls. Only noActionFor reads or writes it, so one context should
         * follow one run.
         */
        private int consecutiveNoActionCount;

        public int getConsecutiveNoActionCount() {
            return consecutiveNoActionCount;
        }

        public void setConsecutiveNoActionCount(int count) {
            this.consecutiveNoActionCount = count;
        }
    }

    /**
     * Stop when the thought contains a final answer together with a specific text.
     */
    static StopCondition answerContains(String text) {
        Objects.requireNonNull(text, "text");
        return (step, ctx) -> {
            String t = step.getThought().toLowerCase(Locale.ROOT);
            // The match ignores case. For example, text "paris" stops on "Final answer: Paris",
            // but not on "Answer: Paris" alone.
            return t.contains("final answer") && t.contains(text.toLowerCase(Locale.ROOT));
        };
    }

    /**
     * Stop when the thought indicates a final answer.
     */
    static StopCondition finalAnswerDetected() {
        return (step, ctx) -> {
            String t = step.getThought();
            // Only these three exact casings with a colon are detected. "Final answer:" does not
            // match any of them.
            return t.contains("Final Answer:") || t.contains("FINAL ANSWER:") || t.contains("final answer:");
        };
    }

    /**
     * Stop after N consecutive steps without an action.
     * If LLM doesn't know what to do, stop.
     */
    static StopCondition noActionFor(int consecutiveSteps) {
        if (consecutiveSteps < 1) throw new IllegalArgumentException("consecutiveSteps must be >= 1");
        return (step, ctx) -> {
            if (!step.hasAction()) {
                // With consecutiveSteps = 2, two action-less steps in a row stop the run on the
                // second. Any step with an action resets the count to 0.
                int count = ctx.getConsecutiveNoActionCount() + 1;
                ctx.setConsecutiveNoActionCount(count);
                return count >= consecutiveSteps;
            }
            ctx.setConsecutiveNoActionCount(0);
            return false;
        };
    }

    /**
     * Combine multiple conditions with OR logic.
     * Returns true if ANY condition returns true.
     */
    static StopCondition anyOf(StopCondition... conditions) {
        return (step, ctx) -> {
            for (StopCondition condition : conditions) {
                // Evaluation stops at the first true condition, so a later noActionFor does not
                // update its counter on that step. With no conditions, this never stops.
                if (condition.shouldStop(step, ctx)) return true;
            }
            return false;
        };
    }
}
