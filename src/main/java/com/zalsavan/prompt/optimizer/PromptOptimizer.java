/*
 * Searches for a better prompt by scoring candidates against test cases through an LLM client and
 * keeping the highest-scoring text. optimize first scores the base prompt. Each round then applies
 * every candidate strategy to the current prompt, asks the model to rewrite the result, and adopts
 * any candidate whose mean score beats the best so far, logging the round to an
 * OptimizationSession. Rounds stop when the score reaches the target, when the last three logged
 * scores converge, or when the round limit runs out. Every scoring step goes through
 * evaluatePrompt, which costs one model call per test case; suggestStrategies is independent and
 * picks strategies from keywords in a task description.
 */
package com.zalsavan.prompt.optimizer;

import com.zalsavan.llm.LLMClient;
import com.zalsavan.prompt.strategy.EnhancedPrompt;
import com.zalsavan.prompt.strategy.PromptEnhancer;
import com.zalsavan.prompt.strategy.PromptStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Optimizes prompts through iterative feedback and refinement.
 *
 * <p>Uses an iterative approach:
 * <ol>
 *   <li>Start with a base prompt</li>
 *   <li>Apply candidate strategies</li>
 *   <li>Evaluate performance on test cases</li>
 *   <li>Refine based on feedback</li>
 *   <li>Repeat until convergence</li>
 * </ol>
 *
 * <p>Example:
 * <pre>{@code
 * PromptOptimizer optimizer = PromptOptimizer.builder()
 *     .llmClient(client)
 *     .maxIterations(5)
 *     .targetScore(0.95f)
 *     .build();
 *
 * OptimizationResult result = optimizer.optimize(
 *     "Solve the math problem",
 *     testCases
 * );
 *
 * String bestPrompt = result.getBestPrompt();
 * }</pre>
 *
 * @see PromptStrategy
 * @see OptimizationSession
 */
public class PromptOptimizer {

    /**
     * Text block with two %s slots, filled by String.format with the current prompt and the score
     * summary; a literal percent sign added here would need doubling.
     */
    private static final String OPTIMIZATION_PROMPT = """
            You are a prompt engineering expert. Analyze the following prompt and its performance,
            then suggest an improved version.
            
            Current Prompt:
            %s
            
            Performance on test cases:
            %s
            
            Suggest an improved prompt that:
            1. Maintains the original intent
            2. Is more specific and clear
            3. Includes relevant constraints
            4. Uses effective prompting techniques
            
            Provide the improved prompt only, no explanation.
            """;

    private final LLMClient llmClient;
    private final int maxIterations;
    private final float targetScore;
    /**
     * Tried in list order each round; an improving strategy replaces the current prompt, so the
     * next strategy builds on its output.
     */
    private final List<PromptStrategy> candidateStrategies;
    private final PromptEvaluator evaluator;

    private PromptOptimizer(Builder builder) {
        // The client is the only required setting; a missing evaluator becomes a
        // DefaultPromptEvaluator and all other values come from builder defaults.
        this.llmClient = Objects.requireNonNull(builder.llmClient, "llmClient required");
        this.maxIterations = builder.maxIterations;
        this.targetScore = builder.targetScore;
        // The list is kept as given, with no copy and no null check.
        this.candidateStrategies = builder.candidateStrategies;
        this.evaluator = builder.evaluator != null ? builder.evaluator : new DefaultPromptEvaluator();
    }

    /**
     * Optimizes a prompt using test cases.
     *
     * @param basePrompt the starting prompt
     * @param testCases test cases for evaluation
     * @return optimization result with best prompt and score
     */
    public OptimizationResult optimize(String basePrompt, List<TestCase> testCases) {
        Objects.requireNonNull(basePrompt, "basePrompt required");
        Objects.requireNonNull(testCases, "testCases required");

        // With no test cases there is nothing to score, so the base prompt comes back with score 0
        // and no session, before any model call.
        if (testCases.isEmpty()) {
            return OptimizationResult.noImprovement(basePrompt, 0f);
        }

        OptimizationSession session = new OptimizationSession(basePrompt);
        String currentPrompt = basePrompt;
        // This baseline is logged as iteration 0, so the session measures improvement from it.
        float bestScore = evaluatePrompt(currentPrompt, testCases);
        String bestPrompt = currentPrompt;

        session.recordIteration(0, currentPrompt, bestScore);

        for (int i = 1; i <= maxIterations; i++) {
            // Checked at the start of each round, so a base prompt already at or above the target
            // ends the run with only the baseline record.
            if (bestScore >= targetScore) {
                session.markComplete("Target score reached");
                break;
            }

            // Try candidate strategies
            for (PromptStrategy strategy : candidateStrategies) {
                // Each strategy wraps the current prompt, which may already carry an earlier
                // strategy's changes from this round; only strictly higher scores are adopted and
                // logged.
                EnhancedPrompt enhanced = PromptEnhancer.withStrategy(strategy)
                        .enhance(currentPrompt);

                float score = evaluatePrompt(enhanced.getCombinedPrompt(), testCases);
                if (score > bestScore) {
                    bestScore = score;
                    bestPrompt = enhanced.getCombinedPrompt();
                    currentPrompt = bestPrompt;
                    session.recordStrategy(strategy, score);
                }
            }

            // Refine based on analysis
            String refinedPrompt = refineWithLLM(currentPrompt, testCases);
            // The rewrite is requested whether or not a strategy helped; it costs up to three
            // model calls for the summary and one for the rewrite, then one more call per test
            // case to score it.
            float refinedScore = evaluatePrompt(refinedPrompt, testCases);

            // Strictly greater, so a tie keeps the earlier prompt.
            if (refinedScore > bestScore) {
                bestScore = refinedScore;
                bestPrompt = refinedPrompt;
                currentPrompt = refinedPrompt;
            }

            // Logs the best score rather than the rewrite's own score, so the logged scores never
            // fall.
            session.recordIteration(i, currentPrompt, bestScore);

            // Needs three records, so the earliest stop is after round 2; logged scores 0.50,
            // 0.50, 0.505 stop there.
            if (session.hasConverged()) {
                session.markComplete("Converged");
                break;
            }
        }

        // Any run not ended by the target or by convergence is marked as hitting the limit,
        // including a maxIterations of 0 or less, where no round runs at all.
        if (!session.isComplete()) {
            session.markComplete("Max iterations reached");
        }

        // The count includes the baseline record, so two completed rounds report 3.
        return OptimizationResult.builder()
                .originalPrompt(basePrompt)
                .bestPrompt(bestPrompt)
                .score(bestScore)
                .iterations(session.getIterationCount())
                .session(session)
                .build();
    }

    /**
     * Evaluates a prompt against test cases.
     */
    private float evaluatePrompt(String prompt, List<TestCase> testCases) {
        // Mean over the cases that completed, each counting equally; a case whose call or scoring
        // throws is left out of both sum and count, and the score is 0 if every case fails.
        float totalScore = 0f;
        int count = 0;

        for (TestCase testCase : testCases) {
            try {
                // Prompt and case input are joined by a blank line into a single chat message.
                String response = llmClient.chat(prompt + "\n\n" + testCase.getInput()).getContent();
                float score = evaluator.evaluate(response, testCase.getExpectedOutput());
                totalScore += score;
                count++;
            } catch (Exception e) {
                // Skip failed test cases
            }
        }

        return count > 0 ? totalScore / count : 0f;
    }

    /**
     * Uses LLM to refine the prompt based on performance.
     */
    private String refineWithLLM(String currentPrompt, List<TestCase> testCases) {
        // Get a sample of performance
        StringBuilder perfSummary = new StringBuilder();
        // Samples at most the first three cases; exceptions from these calls are not caught here,
        // so they end optimize.
        for (TestCase tc : testCases.subList(0, Math.min(3, testCases.size()))) {
            String response = llmClient.chat(currentPrompt + "\n\n" + tc.getInput()).getContent();
            float score = evaluator.evaluate(response, tc.getExpectedOutput());
            // Each entry shows at most the first 50 characters of the input, then "..." and the
            // score to two decimals; %n inserts the platform line separator.
            perfSummary.append(String.format("Input: %s...%nScore: %.2f%n%n",
                    tc.getInput().substring(0, Math.min(50, tc.getInput().length())), score));
        }

        String prompt = String.format(OPTIMIZATION_PROMPT, currentPrompt, perfSummary);
        // Trimmed so that whitespace around the model's reply does not become part of the next
        // prompt.
        return llmClient.chat(prompt).getContent().trim();
    }

    /**
     * Suggests the best strategies for a given task.
     */
    public List<PromptStrategy> suggestStrategies(String taskDescription) {
        // Matching uses substrings of the lowercased text, so "step" also matches "steps" and
        // "multi" matches "multiple"; a null description throws.
        String lower = taskDescription.toLowerCase(Locale.ROOT);
        List<PromptStrategy> strategies = new ArrayList<>();

        // Analyze task description
        if (lower.contains("reason") || lower.contains("analyze") || lower.contains("solve")) {
            strategies.add(PromptStrategy.CHAIN_OF_THOUGHT);
            strategies.add(PromptStrategy.STRUCTURED_THINKING);
        }

        // Groups are checked independently, so one description can collect several; "solve this
        // complex problem" yields chain of thought, structured thinking and atom of thought.
        if (lower.contains("accurate") || lower.contains("verify") || lower.contains("fact")) {
            strategies.add(PromptStrategy.CHAIN_OF_VERIFICATION);
            strategies.add(PromptStrategy.CONFIDENCE_WEIGHTED);
        }

        if (lower.contains("complex") || lower.contains("multi") || lower.contains("step")) {
            strategies.add(PromptStrategy.ATOM_OF_THOUGHT);
        }

        if (lower.contains("compare") || lower.contains("evaluate") || lower.contains("pros")) {
            strategies.add(PromptStrategy.MULTI_PERSPECTIVE);
        }

        // Default strategies if none detected
        if (strategies.isEmpty()) {
            strategies.add(PromptStrategy.CHAIN_OF_THOUGHT);
            strategies.add(PromptStrategy.CONFIDENCE_WEIGHTED);
        }

        // A new mutable list in detection order.
        return strategies;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private LLMClient llmClient;
        /**
         * Defaults are five rounds, target 0.9 and the four strategies below.
         */
        private int maxIterations = 5;
        private float targetScore = 0.9f;
        /**
         * An immutable default list; a list passed to candidateStrategies replaces it as given.
         */
        private List<PromptStrategy> candidateStrategies = List.of(
                PromptStrategy.CHAIN_OF_THOUGHT,
                PromptStrategy.CHAIN_OF_VERIFICATION,
                PromptStrategy.CONFIDENCE_WEIGHTED,
                PromptStrategy.STRUCTURED_THINKING
        );
        private PromptEvaluator evaluator;

        public Builder llmClient(LLMClient llmClient) {
            this.llmClient = llmClient;
            return this;
        }

        public Builder maxIterations(int maxIterations) {
            this.maxIterations = maxIterations;
            return this;
        }

        public Builder targetScore(float targetScore) {
            this.targetScore = targetScore;
            return this;
        }

        public Builder candidateStrategies(List<PromptStrategy> strategies) {
            this.candidateStrategies = strategies;
            return this;
        }

        public Builder evaluator(PromptEvaluator evaluator) {
            this.evaluator = evaluator;
            return this;
        }

        public PromptOptimizer build() {
            return new PromptOptimizer(this);
        }
    }
}
