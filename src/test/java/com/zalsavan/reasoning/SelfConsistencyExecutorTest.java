/*
 * Runs the self-consistency executor over a scripted list of replies, one per reasoning path. It
 * checks how each aggregation mode turns the extracted answers into a consensus answer, a
 * confidence and per-answer counts, both in parallel and in sequence.
 */
package com.zalsavan.reasoning;

import com.zalsavan.SequenceLLM;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SelfConsistencyExecutorTest {

    /**
     * numPaths is set to the number of scripted replies, and every call asks the same question.
     */
    private static ConsistencyResult reason(Aggregation aggregation, boolean parallel, String... replies) {
        return SelfConsistencyExecutor.builder().llm(new SequenceLLM(replies)).numPaths(replies.length)
                .aggregation(aggregation).parallel(parallel).build().reason("What is pi?");
    }

    @Test
    void majorityVoteInParallelAndInSequence() {
        // Answers are normalised before counting, so the trailing period in "3.14." is dropped.
        // Two of three paths then agree, which gives 2/3 and counts of {3.14: 2, 3: 1}.
        String[] replies = {"FINAL ANSWER: 3.14", "Thinking...\nFINAL ANSWER: 3.14.", "FINAL ANSWER: 3"};
        for (boolean parallel : new boolean[] {true, false}) {
            ConsistencyResult result = reason(Aggregation.MAJORITY_VOTE, parallel, replies);
            assertEquals("3.14", result.getConsensusAnswer());
            assertEquals(2.0 / 3, result.getConfidence(), 1e-9);
            assertEquals(Map.of("3.14", 2, "3", 1), result.getAnswerCounts());
        }
    }

    @Test
    void eachAggregationDecidesItsOwnWay() {
        // UNANIMOUS returns an empty answer when the paths disagree.
        assertEquals("", reason(Aggregation.UNANIMOUS, false, "FINAL ANSWER: a", "FINAL ANSWER: b").getConsensusAnswer());
        // The FINAL ANSWER line wins over an earlier conclusion such as "x is 5".
        assertEquals("7", reason(Aggregation.UNANIMOUS, false, "Therefore x is 5.\nFINAL ANSWER: 7", "FINAL ANSWER: 7")
                .getConsensusAnswer());
        // The second reply has no FINAL ANSWER marker, yet its "A" counts as the same answer as
        // "a", so the unanimous confidence is 1.0.
        assertEquals(1.0, reason(Aggregation.UNANIMOUS, false, "FINAL ANSWER: a", "The answer is A").getConfidence());
        // A one-to-one split does not clear THRESHOLD, so the consensus is empty.
        assertEquals("", reason(Aggregation.THRESHOLD, false, "FINAL ANSWER: a", "FINAL ANSWER: b").getConsensusAnswer());
        // In this one-to-one tie, WEIGHTED_VOTE picks the answer from the longer reply, the one
        // with a reasoning line before its answer.
        assertEquals("b", reason(Aggregation.WEIGHTED_VOTE, false,
                "FINAL ANSWER: a", "A long and careful chain of reasoning.\nFINAL ANSWER: b").getConsensusAnswer());
        // Two paths use the first two replies, and the third reply serves the synthesis step. The
        // synthesised "Paris." comes back normalised to "paris".
        ConsistencyResult synthesized = SelfConsistencyExecutor.builder()
                .llm(new SequenceLLM("FINAL ANSWER: Paris", "FINAL ANSWER: Lyon", "Paris."))
                .numPaths(2).aggregation(Aggregation.LLM_SYNTHESIS).parallel(false).build().reason("Capital?");
        assertEquals("paris", synthesized.getConsensusAnswer());
    }
}
