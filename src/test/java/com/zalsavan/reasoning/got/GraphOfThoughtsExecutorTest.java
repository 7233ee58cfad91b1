/*
 * Runs one generate step and one aggregate step of the graph executor under a cap of five nodes.
 * It checks that generated thoughts are merged into a single insight, which the scripted evaluator
 * scores 95 against 60 for the others.
 */
package com.zalsavan.reasoning.got;

import com.zalsavan.reasoning.BranchEvaluator;
import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GraphOfThoughtsExecutorTest {

    @Test
    void generatesScoresAndMergesThoughts() {
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("REASONING PATH SO FAR:.*Merged plan", "95")
                .on("REASONING PATH SO FAR:", "60")
                .on("Merge these partial solutions", "Merged plan: cache and index")
                .on("Generate 2 different", "1. Add a cache\n2. Add an index\n\n3. Shard");

        GoTResult result = GraphOfThoughtsExecutor.builder().llm(llm).evaluator(BranchEvaluator.llm(llm))
                .operations(List.of(GoTOperation.GENERATE, GoTOperation.AGGREGATE))
                .maxNodes(5).branchingFactor(2).build()
                .explore("Speed up queries");

        // The total reaches the maxNodes cap of 5, and the one merge produced the aggregated
        // insight.
        assertEquals(5, result.totalNodes());
        assertEquals(1, result.mergeCount());
        assertEquals("Merged plan: cache and index", result.aggregatedInsight());
        assertTrue(result.hasSolution());
    }
}
