/*
 * Drives an evaluate-then-rewrite loop. Each pass scores the current text with the configured
 * CompletionCriteria, records an IterationResult, and then does one of two things. It stops if the
 * criteria are met, a stop hook fires, the timeout passes, the chat call throws or the iteration
 * cap is reached. Otherwise it sends a prompt listing failed and passed checks to a chat function
 * and takes the reply as the next text. Both public execute overloads turn their target into a
 * String-to-String function and share executeInternal. The Builder gathers configuration, and the
 * result carries the full history plus metrics derived from it.
 */
package com.zalsavan.refinement;

import com.zalsavan.agents.Agent;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.reasoning.TokenEstimator;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refinement Loop engine for iterative agent improvement.
 *
 * The loop continuously refines agent outputs until completion criteria
 * are met or stop hooks trigger. This enables "do it until it's right"
 * behavior.
 *
 * Example usage:
 * <pre>
 * RefinementLoop loop = RefinementLoop.builder()
 *     .task("Write a function to validate emails")
 *     .completionCriteria(criteria)
 *     .maxIterations(10)
 *     .stopHook(StopHook.onAllTestsPass())
 *     .build();
 *
 * RefinementResult result = loop.execute(agent, input);
 * </pre>
 */
public final class RefinementLoop {
    private static final Logger log = LoggerFactory.getLogger(RefinementLoop.class);

    /**
     * Filled by String.format in this order: task, current output, failed checks, passed checks. A
     * literal percent sign added to this template text would be read as a format specifier.
     */
    private static final String REFINEMENT_PROMPT_TEMPLATE = """
            The output has the following issues that need to be fixed:
            
            ORIGINAL TASK: %s
            
            CURRENT OUTPUT:
            %s
            
            ISSUES TO FIX:
            %s
            
            WORKING ELEMENTS (preserve these):
            %s
            
            Please provide a corrected version that addresses the issues while preserving working elements.
            Only output the corrected content, nothing else.
            """;

    private final String task;
    private final CompletionCriteria criteria;
    private final int maxIterations;
    private final List<StopHook> stopHooks;
    private final Duration timeout;
    private final boolean saveIntermediateResults;
    /**
     * May be null, in which case no per-iteration callback is made.
     */
    private final Consumer<IterationResult> onIteration;

    private RefinementLoop(Builder builder) {
        this.task = Objects.requireNonNull(builder.task, "task");
        this.criteria = Objects.requireNonNull(builder.criteria, "criteria");
        this.maxIterations = builder.maxIterations;
        // Copied at build time so that later stopHook calls on the same Builder do not change this
        // loop. List.copyOf rejects null elements, so a null hook given to the builder fails here.
        this.stopHooks = List.copyOf(builder.stopHooks);
        this.timeout = builder.timeout;
        this.saveIntermediateResults = builder.saveIntermediateResults;
        this.onIteration = builder.onIteration;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Executes the refinement loop with the given agent and input.
     */
    public RefinementResult execute(Agent agent, String input) {
        Objects.requireNonNull(agent, "agent");
        return executeInternal(agent::chat, input);
    }

    /**
     * Executes the refinement loop with the given LLM client and input.
     */
    public RefinementResult execute(LLMClient llm, String input) {
        Objects.requireNonNull(llm, "llm");
        // Only the reply's content text is kept, so both overloads hand executeInternal the same
        // String-to-String shape.
        return executeInternal(prompt -> llm.chat(prompt).getContent(), input);
    }

    private RefinementResult executeInternal(Function<String, String> chatFn, String input) {
        Objects.requireNonNull(input, "input");

        log.info("Starting refinement loop for task: {}", task);
        Instant start = Instant.now();
        List<IterationResult> history = new ArrayList<>();
        // The caller's input is evaluated as pass 0 before any chat call, so an input that already
        // passes returns SUCCESS without contacting the model.
        String currentOutput = input;
        RefinementStatus status = RefinementStatus.IN_PROGRESS;

        // Counts from 0. With maxIterations 3, it evaluates the input, out1 and out2, and the chat
        // call in the third pass produces out3. out3 is returned with status MAX_ITERATIONS
        // without ever being evaluated.
        int iteration = 0;
        for (; iteration < maxIterations; iteration++) {
            // Check timeout
            if (Duration.between(start, Instant.now()).compareTo(timeout) > 0) {
                log.warn("Refinement loop timed out after {} iterations", iteration);
                status = RefinementStatus.TIMEOUT;
                break;
            }

            Instant iterStart = Instant.now();

            // Evaluate current output
            EvaluationResult evaluation = criteria.evaluate(currentOutput);

            // durationMillis covers only the evaluation above, not the chat call that follows. The
            // token count is estimated from the text being evaluated, including the untouched
            // input on pass 0.
            IterationResult iterResult = new IterationResult(
                    iteration,
                    currentOutput,
                    evaluation,
                    Duration.between(iterStart, Instant.now()).toMillis(),
                    TokenEstimator.estimate(currentOutput),
                    iteration > 0 ? "Refinement iteration " + iteration : "Initial"
            );

            // Recorded before the success and stop checks, so the pass that ends the loop is still
            // in the history.
            history.add(iterResult);

            // Notify callback
            if (onIteration != null) {
                onIteration.accept(iterResult);
            }

            // Check if criteria is met
            if (evaluation.allCriteriaMet()) {
                log.info("All criteria met after {} iterations", iteration + 1);
                status = RefinementStatus.SUCCESS;
                break;
            }

            // Check stop hooks
            if (checkStopHooks(iterResult)) {
                log.info("Stop hook triggered after {} iterations", iteration + 1);
                status = RefinementStatus.STOPPED;
                break;
            }

            // Refine the output
            String refinementPrompt = buildRefinementPrompt(currentOutput, evaluation);
            // Any exception from the chat function ends the loop with ERROR. currentOutput then
            // keeps the last evaluated text.
            try {
                currentOutput = chatFn.apply(refinementPrompt);
            } catch (Exception e) {
                log.error("Refinement failed at iteration {}", iteration, e);
                status = RefinementStatus.ERROR;
                break;
            }
        }

        // Still IN_PROGRESS only when every pass ran without hitting a break.
        if (status == RefinementStatus.IN_PROGRESS) {
            status = RefinementStatus.MAX_ITERATIONS;
            log.warn("Refinement reached max iterations: {}", maxIterations);
        }

        return new RefinementResult(
                currentOutput,
                history.size(),
                history,
                status,
                Duration.between(start, Instant.now()),
                buildMetrics(history)
        );
    }

    private boolean checkStopHooks(IterationResult result) {
        // Returns at the first hook that says stop, so later hooks are not called on that pass.
        // Their internal counters, such as token or no-improvement tallies, do not advance.
        for (StopHook hook : stopHooks) {
            if (hook.shouldStop(result)) {
                log.debug("Stop hook triggered: {}", hook.getName());
                return true;
            }
        }
        return false;
    }

    private String buildRefinementPrompt(String currentOutput, EvaluationResult evaluation) {
        // Each failed check becomes a "- name: message" line. Reducing from an empty string with a
        // newline separator puts a newline before every item, so two failures give "\n- a: x\n- b:
        // y" and no failures give an empty string.
        String issues = evaluation.failed().stream()
                .map(r -> "- " + r.checkName() + ": " + r.message())
                .reduce("", (a, b) -> a + "\n" + b);

        // Passed checks are listed by name only, with the same leading-newline layout as the
        // issues.
        String working = evaluation.passed().stream()
                .map(r -> "- " + r.checkName())
                .reduce("", (a, b) -> a + "\n" + b);

        return String.format(REFINEMENT_PROMPT_TEMPLATE, task, currentOutput, issues, working);
    }

    /**
     * totalDurationMs sums evaluation times only, not chat time. totalTokens sums the estimates
     * for every evaluated text.
     */
    private Map<String, Object> buildMetrics(List<IterationResult> history) {
        Map<String, Object> metrics = new HashMap<>();
        metrics.put("totalIterations", history.size());
        metrics.put("totalDurationMs", history.stream()
                .mapToLong(IterationResult::durationMillis)
                .sum());
        metrics.put("totalTokens", history.stream()
                .mapToInt(IterationResult::tokenCount)
                .sum());

        // Both score keys are left out when history is empty. After MAX_ITERATIONS, finalScore
        // belongs to the text evaluated before the returned output.
        if (!history.isEmpty()) {
            double[] scores = history.stream()
                    .mapToDouble(r -> r.evaluation().overallScore())
                    .toArray();
            metrics.put("scoreProgression", scores);
            metrics.put("finalScore", scores[scores.length - 1]);
        }

        return metrics;
    }

    /**
     * Builder for RefinementLoop.
     */
    public static final class Builder {
        /**
         * Unset fields keep these defaults: 10 iterations, a 30-minute timeout and no hooks. task
         * and completionCriteria have no default, so build() throws NullPointerException if either
         * is missing.
         */
        private String task;
        private CompletionCriteria criteria;
        private int maxIterations = 10;
        private List<StopHook> stopHooks = new ArrayList<>();
        private Duration timeout = Duration.ofMinutes(30);
        private boolean saveIntermediateResults = true;
        private Consumer<IterationResult> onIteration;

        private Builder() {
        }

        public Builder task(String task) {
            this.task = task;
            return this;
        }

        public Builder completionCriteria(CompletionCriteria criteria) {
            this.criteria = criteria;
            return this;
        }

        public Builder maxIterations(int max) {
            // Rejects zero and negatives so that at least one pass is attempted.
            if (max < 1) {
                throw new IllegalArgumentException("maxIterations must be >= 1");
            }
            this.maxIterations = max;
            return this;
        }

        public Builder stopHook(StopHook hook) {
            // Hooks accumulate, and they are checked in the order they were added.
            this.stopHooks.add(hook);
            return this;
        }

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder saveIntermediateResults(boolean save) {
            this.saveIntermediateResults = save;
            return this;
        }

        public Builder onIteration(Consumer<IterationResult> callback) {
            this.onIteration = callback;
            return this;
        }

        public RefinementLoop build() {
            return new RefinementLoop(this);
        }
    }
}
