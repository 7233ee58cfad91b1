/*
 * Pins the scores that the three evaluator factories give two sibling thoughts. One score comes
 * from the heuristic, which reads only the thought text, one is parsed from a scripted LLM reply,
 * and one comes from the combination of the two.
 */
package com.zalsavan.reasoning;

import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BranchEvaluatorTest {

    @Test
    void heuristicLlmAndCombinedScores() {
        ThoughtNode root = ThoughtNode.root("Sum the list");
        ThoughtNode confident = root.addChild("a", "First, therefore the answer");
        ThoughtNode unsure = root.addChild("b", "maybe, I am unsure");

        assertEquals(0.63, BranchEvaluator.heuristic().evaluate(confident, "goal"), 1e-9);
        assertEquals(0.28, BranchEvaluator.heuristic().evaluate(unsure, "goal"), 1e-9);

        ScriptedLLMClient llm = new ScriptedLLMClient().on("therefore", "Score: 85/100").on("unsure", "no idea");
        assertEquals(0.85, BranchEvaluator.llm(llm).evaluate(confident, "goal"), 1e-9);
        // "no idea" holds no number, so the LLM evaluator falls back to the neutral 0.5 rather
        // than failing.
        assertEquals(0.5, BranchEvaluator.llm(llm).evaluate(unsure, "goal"), 1e-9);
        // For this thought the combined score is the plain mean of its parts: (0.63 + 0.85) / 2 =
        // 0.74.
        assertEquals((0.63 + 0.85) / 2,
                BranchEvaluator.combined(BranchEvaluator.heuristic(), BranchEvaluator.llm(llm)).evaluate(confident, "g"), 1e-9);
    }
}
