/*
 * Explores a small thought tree with one scripted client that both proposes next steps and scores
 * them. It checks node counts, pruning and the final answer under beam, greedy and exhaustive
 * pruning. Scoring prompts carry "REASONING PATH SO FAR:": a path mentioning "weak" scores 10 and
 * any other path scores 90.
 */
package com.zalsavan.reasoning;

import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TreeOfThoughtsExecutorTest {

    /**
     * The "weak" scoring rule is registered ahead of the general scoring rule. The proposal reply
     * numbers its options in three styles ("1.", "2)", "3:"), and the beam test expects three
     * children from it, so each style is parsed.
     */
    private final ScriptedLLMClient llm = new ScriptedLLMClient()
            .on("REASONING PATH SO FAR:.*weak", "10")
            .on("REASONING PATH SO FAR:", "90")
            .on("FINAL ANSWER:", "Use a hash map")
            .on("Next steps:", "Options:\n1. Sort then scan\n2) weak guess\n3: Use a hash map\n4. Brute force");

    @Test
    void beamSearchPrunesWeakThoughtsAndAnswersFromTheBestLeaf() {
        ToTResult result = TreeOfThoughtsExecutor.builder().llm(llm).evaluator(BranchEvaluator.llm(llm))
                .maxDepth(1).branchingFactor(3).beamWidth(2).build()
                .explore("Find duplicates");

        // Trace: the root plus three children, with branching factor 3 leaving out "Brute force",
        // makes 4 nodes. "weak guess" scores 10 and is the one pruned, and the two 90-scored
        // children fill the beam of 2 as depth-1 leaves.
        assertEquals(4, result.getTotalNodes());
        assertEquals(1, result.getPrunedNodes());
        assertEquals(2, result.getAllLeaves().size());
        assertTrue(result.hasSolution());
        // The best leaf's final answer comes from the prompt that carries "FINAL ANSWER:".
        assertEquals("Use a hash map", result.getBestLeaf().orElseThrow().getFinalAnswer());
    }

    @Test
    void greedyKeepsOneBranchAndExhaustiveKeepsAll() {
        ToTResult greedy = TreeOfThoughtsExecutor.builder().llm(llm).evaluator(BranchEvaluator.llm(llm))
                .pruning(PruningStrategy.GREEDY).maxDepth(1).build().explore("Find duplicates");
        // Greedy keeps a single child, while exhaustive keeps every generated child, which gives
        // three leaves here.
        assertEquals(1, greedy.getAllLeaves().size());

        ToTResult exhaustive = TreeOfThoughtsExecutor.builder().llm(llm).evaluator(BranchEvaluator.llm(llm))
                .pruning(PruningStrategy.EXHAUSTIVE).maxDepth(1).build().explore("Find duplicates");
        assertEquals(3, exhaustive.getAllLeaves().size());
    }

    @Test
    void aNodeWhoseChildrenAreAllPrunedBecomesALeaf() {
        ScriptedLLMClient weakSecondSteps = new ScriptedLLMClient()
                .on("REASONING PATH SO FAR:.*weak", "10")
                .on("REASONING PATH SO FAR:", "90")
                .on("FINAL ANSWER:", "Use a hash map")
                .on("None yet.*Next steps:", "1. Sort then scan\n2. Use a hash map")
                .on("Next steps:", "1. weak guess\n2. weak hunch");
        ToTResult result = TreeOfThoughtsExecutor.builder().llm(weakSecondSteps)
                .evaluator(BranchEvaluator.llm(weakSecondSteps)).maxDepth(2).build().explore("Find duplicates");

        // Trace: two strong children each produce two weak grandchildren scoring 10. All four are
        // pruned, so both children stay as leaves.
        assertEquals(2, result.getAllLeaves().size());
        assertEquals(4, result.getPrunedNodes());
        assertEquals("Use a hash map", result.getBestLeaf().orElseThrow().getFinalAnswer());
    }
}
