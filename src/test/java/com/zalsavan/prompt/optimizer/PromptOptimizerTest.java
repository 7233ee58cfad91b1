/*
 * Tests the prompt optimizer, which tries candidate strategies on a base prompt, scores the
 * model's answers against test cases and keeps the best-scoring prompt. The tests also cover
 * strategy suggestions from task text, synthetic test-case generation from a model reply, and the
 * default evaluator's text-matching scores.
 */
package com.zalsavan.prompt.optimizer;

import com.zalsavan.prompt.strategy.PromptStrategy;
import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PromptOptimizerTest {

    @Test
    void keepsTheStrategyThatRaisesTheScore() {
        String instruction = PromptStrategy.CHAIN_OF_THOUGHT.getInstruction();
        // Only prompts containing "step by step" get the right answer "4", and all others get a
        // wrong one. The result below shows the chain-of-thought instruction carries that phrase.
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("prompt engineering expert", "Answer briefly:")
                .on("step by step", "4")
                .on(".", "I do not know");
        PromptOptimizer optimizer = PromptOptimizer.builder().llmClient(llm)
                .candidateStrategies(List.of(PromptStrategy.CHAIN_OF_THOUGHT, PromptStrategy.CHAIN_OF_THOUGHT))
                .build();

        OptimizationResult result = optimizer.optimize("Answer:", List.of(new TestCase("2+2", "4")));

        assertEquals(1.0f, result.getScore());
        // The strategy is applied by appending its instruction after a blank line.
        assertEquals("Answer:\n\n" + instruction, result.getBestPrompt());
        assertTrue(result.wasImproved());
    }

    @Test
    void suggestsStrategiesFromTheTask() {
        PromptOptimizer optimizer = PromptOptimizer.builder().llmClient(new ScriptedLLMClient()).build();
        // Verification wording selects chain of verification, any other task gets chain of
        // thought, and confidence weighting is suggested in both cases.
        assertEquals(List.of(PromptStrategy.CHAIN_OF_VERIFICATION, PromptStrategy.CONFIDENCE_WEIGHTED),
                optimizer.suggestStrategies("Verify the facts"));
        assertEquals(List.of(PromptStrategy.CHAIN_OF_THOUGHT, PromptStrategy.CONFIDENCE_WEIGHTED),
                optimizer.suggestStrategies("Write a poem"));
    }

    @Test
    void generatesAndScoresTestCases() {
        // The request names the count, so the key includes "Generate 2 test cases".
        ScriptedLLMClient llm = new ScriptedLLMClient().on("Generate 2 test cases", """
                INPUT: 2+2
                EXPECTED: 4
                CATEGORY: normal
                INPUT: empty
                EXPECTED: error
                CATEGORY: edge_case""");
        SyntheticDataGenerator generator = new SyntheticDataGenerator(llm);
        List<TestCase> cases = generator.generateEdgeCases("Add numbers", 2);
        assertEquals(List.of("2+2", "empty"), cases.stream().map(TestCase::getInput).toList());
        // The edge_case category is weighted at 1.5.
        assertEquals(1.5f, cases.get(1).getWeight());
        // The generation prompt asks for a share of at least 30% edge cases.
        assertTrue(llm.requests().getFirst().message().contains("Include at least 30% edge cases"));

        DefaultPromptEvaluator evaluator = new DefaultPromptEvaluator();
        // Case and the trailing period are ignored, so this counts as a full match.
        assertEquals(1.0f, evaluator.evaluate("The Answer.", "the answer"));
        assertEquals(0.0f, evaluator.evaluate("", "x"));
        // The outputs only partly overlap, so the score is expected strictly between 0.3 and 1.
        float partial = evaluator.evaluate("Paris is the capital", "The capital is Paris, France");
        assertTrue(partial > 0.3f && partial < 1.0f, "partial " + partial);
    }
}
