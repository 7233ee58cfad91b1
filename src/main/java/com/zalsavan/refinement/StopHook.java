package com.zalsavan.refinement;

import java.util.function.Predicate;

/**
 * Predicates that can stop the refinement loop early.
 *
 * Stop hooks allow conditional termination of loops based on
 * custom criteria beyond just meeting completion criteria.
 */
public interface StopHook {

    /**
     * Checks if the loop should stop.
     *
     * @param result The result of the current iteration
     * @return true if the loop should stop, false to continue
     */
    boolean shouldStop(IterationResult result);

    /**
     * Returns a human-readable name for this hook.
     */
    default String getName() {
        // Anonymous classes have an empty simple name, which is why every factory below overrides
        // this.
        return getClass().getSimpleName();
    }

    /**
     * Creates a hook that stops when all criteria are met.
     */
    static StopHook onAllTestsPass() {
        return new StopHook() {
            @Override
            public boolean shouldStop(IterationResult result) {
                // Inside RefinementLoop this never fires, because the loop already stops with
                // SUCCESS when all criteria are met, before any hook runs.
                return result.evaluation().allCriteriaMet();
            }

            @Override
            public String getName() {
                return "all-tests-pass";
            }
        };
    }

    /**
     * Creates a hook that stops when code compiles successfully.
     */
    static StopHook onCompileSuccess() {
        return new StopHook() {
            @Override
            public boolean shouldStop(IterationResult result) {
                // Check if compiler criterion passed
                return result.evaluation().passed().stream()
                        .anyMatch(r -> r.checkName().contains("compiler") ||
                                r.checkName().contains("compile"));
            }

            @Override
            public String getName() {
                return "compile-success";
            }
        };
    }

    /**
     * Creates a hook that stops when score reaches the threshold.
     *
     * @param threshold The minimum score to stop
     */
    static StopHook onScoreAbove(double threshold) {
        return new StopHook() {
            @Override
            public boolean shouldStop(IterationResult result) {
                // Inclusive, so a score exactly equal to the threshold stops the loop.
                return result.evaluation().overallScore() >= threshold;
            }

            @Override
            public String getName() {
                return "score-above-" + threshold;
            }
        };
    }

    /**
     * Creates a hook that stops when no improvement is made.
     *
     * @param consecutiveIterations Number of iterations with no improvement to stop
     */
    static StopHook onNoImprovement(int consecutiveIterations) {
        return new StopHook() {
            // Starting at -1.0 makes the first score of 0 or more count as an improvement. The
            // state lives in this instance, so reusing the hook across runs carries the counts
            // over.
            private double lastScore = -1.0;
            private int noImprovementCount = 0;

            @Override
            public boolean shouldStop(IterationResult result) {
                double currentScore = result.evaluation().overallScore();

                // An equal score counts as no improvement. With a count of 2, scores 0.5, 0.5, 0.4
                // give counts 0, 1, 2, and the hook stops on the third call. A count of 0 or less
                // stops on the first call.
                if (currentScore <= lastScore) {
                    noImprovementCount++;
                } else {
                    noImprovementCount = 0;
                }

                lastScore = currentScore;
                return noImprovementCount >= consecutiveIterations;
            }

            @Override
            public String getName() {
                return "no-improvement-" + consecutiveIterations;
            }
        };
    }

    /**
     * Creates a hook that stops when cost exceeds budget.
     *
     * @param maxTokens Maximum tokens allowed
     */
    static StopHook onCostExceeds(int maxTokens) {
        return new StopHook() {
            private int totalTokens = 0;

            @Override
            public boolean shouldStop(IterationResult result) {
                // Running total across every call on this instance. The budget is exceeded only
                // when the total is strictly above maxTokens.
                totalTokens += result.tokenCount();
                return totalTokens > maxTokens;
            }

            @Override
            public String getName() {
                return "cost-exceeds-" + maxTokens;
            }
        };
    }

    /**
     * Creates a custom hook from a predicate.
     */
    static StopHook custom(Predicate<IterationResult> condition) {
        return new StopHook() {
            @Override
            public boolean shouldStop(IterationResult result) {
                return condition.test(result);
            }

            @Override
            public String getName() {
                return "custom";
            }
        };
    }

    /**
     * Combines multiple hooks - stops if ANY hook says to stop.
     */
    static StopHook any(StopHook... hooks) {
        return new StopHook() {
            @Override
            public boolean shouldStop(IterationResult result) {
                // Short-circuits, so later hooks, including stateful ones, are not called once an
                // earlier hook fires. With no hooks this never stops.
                for (StopHook hook : hooks) {
                    if (hook.shouldStop(result)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public String getName() {
                return "any";
            }
        };
    }

    /**
     * Combines hooks - stops if ALL hooks say to stop.
     */
    static StopHook all(StopHook... hooks) {
        return new StopHook() {
            @Override
            public boolean shouldStop(IterationResult result) {
                // Stops at the first hook that declines, so later hooks miss that call. With no
                // hooks this always stops.
                for (StopHook hook : hooks) {
                    if (!hook.shouldStop(result)) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public String getName() {
                return "all";
            }
        };
    }
}
