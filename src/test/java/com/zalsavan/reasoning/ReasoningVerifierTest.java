/*
 * Feeds the verifier one scripted verdict in a fixed line format: a VALID or INVALID per step,
 * then OVERALL, CONFIDENCE and SUGGESTIONS. It checks how that verdict becomes a result with
 * validity, a 0 to 1 confidence, per-step issues and suggestions. The fact-checking prompt and the
 * optional auto-correction path are covered as well.
 */
package com.zalsavan.reasoning;

import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReasoningVerifierTest {

    /**
     * Step 2 is marked INVALID, with its reason after the dash. Confidence is written on a 0 to
     * 100 scale.
     */
    private static final String INVALID_REPLY = """
            STEP 1: VALID
            STEP 2: INVALID - 2+2 is not 5
            OVERALL: INVALID
            CONFIDENCE: 90
            SUGGESTIONS: Recompute the sum""";

    @Test
    void verifyReadsStepsConfidenceAndSuggestions() {
        ScriptedLLMClient llm = new ScriptedLLMClient().on("REASONING CHAIN:", INVALID_REPLY);
        VerificationResult result = new ReasoningVerifier(llm).verify("Step 1: 2+2. Step 2: it is 5.");

        assertFalse(result.isValid());
        // CONFIDENCE: 90 is read as a percentage, so 90 / 100 = 0.9.
        assertEquals(0.9, result.getConfidence());
        ReasoningIssue issue = result.getIssues().getFirst();
        // The step index comes from the STEP label, so the second step is 2, not a zero-based 1,
        // and an INVALID step becomes an ERROR issue.
        assertEquals(2, issue.stepIndex());
        assertEquals(IssueSeverity.ERROR, issue.severity());
        assertEquals(List.of("Recompute the sum"), result.getSuggestions());
    }

    @Test
    void factualVerificationAsksForTheMarkersItReads() {
        // The pattern needs the fact-checking prompt to list the known facts and to ask for the
        // same OVERALL and CONFIDENCE markers that the parser reads. Only then does the stub send
        // back the verdict.
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("KNOWN FACTS:.*OVERALL: \\[VALID/INVALID\\].*CONFIDENCE:", INVALID_REPLY);
        VerificationResult result = new ReasoningVerifier(llm).verifyWithFacts("Paris is in Spain", List.of("Paris is in France"));

        assertFalse(result.isValid());
        assertEquals(0.9, result.getConfidence());
        // The supplied fact must appear in the message sent to the model.
        assertTrue(llm.requests().getFirst().message().contains("Paris is in France"));
    }

    @Test
    void verifyAndCorrectAddsACorrectionOnlyWhenAllowed() {
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("provide a corrected version", "Step 1: 2+2. Step 2: it is 4.")
                .on("REASONING CHAIN:", INVALID_REPLY);

        VerificationResult corrected = ReasoningVerifier.withAutoCorrect(llm).verifyAndCorrect("2+2=5");
        assertEquals("Step 1: 2+2. Step 2: it is 4.", corrected.getCorrectedResult().orElseThrow());
        // With auto-correct turned off, the same invalid verdict produces no correction.
        assertTrue(new ReasoningVerifier(llm, false).verifyAndCorrect("2+2=5").getCorrectedResult().isEmpty());
    }
}
