package com.zalsavan.prompt.optimizer;

/**
 * Interface for evaluating prompt performance.
 *
 * <p>Measures how well an LLM response matches the expected output.
 *
 * <p>Example:
 * <pre>{@code
 * PromptEvaluator evaluator = new DefaultPromptEvaluator();
 *
 * float score = evaluator.evaluate(
 *     "The answer is 42",
 *     "42"
 * );
 * }</pre>
 *
 * @see DefaultPromptEvaluator
 * @see PromptOptimizer
 */
@FunctionalInterface
public interface PromptEvaluator {

    /**
     * Evaluates the actual response against the expected output.
     *
     * @param actualResponse the LLM's actual response
     * @param expectedOutput the expected output
     * @return a score between 0 and 1, where 1 is perfect match
     */
    float evaluate(String actualResponse, String expectedOutput);
}
