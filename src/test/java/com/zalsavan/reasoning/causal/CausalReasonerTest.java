/*
 * Checks that the causal reasoner sends why, what-if and intervention questions in differently
 * labelled prompts that include the causal model. It parses the ANSWER, REASONING and CONFIDENCE
 * lines of each reply into a typed result.
 */
package com.zalsavan.reasoning.causal;

import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CausalReasonerTest {

    @Test
    void answersEachKindOfCausalQuestion() {
        // Each rule keys on the label that one question type puts in its prompt, and the general
        // "Question: " rule is registered last.
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("Counterfactual: ", "Sales would have dropped.")
                .on("Proposed Intervention: ", "ANSWER: Churn falls\nCONFIDENCE: 250")
                .on("Question: ", "ANSWER: Prices rose\nso demand fell\nREASONING: price -> demand\nCONFIDENCE: 80%");
        CausalReasoner reasoner = CausalReasoner.builder().llm(llm).causalModel("price -> demand").build();

        CausalResult why = reasoner.why("Why did demand fall?", Map.of("quarter", "Q3"));
        assertEquals(CausalQueryType.WHY, why.queryType());
        // A multi-line answer is kept whole, up to the REASONING line.
        assertEquals("Prices rose\nso demand fell", why.answer());
        assertEquals("price -> demand", why.reasoning());
        // A trailing percent sign is accepted, so 80% becomes 0.8.
        assertEquals(0.8, why.confidence());
        assertTrue(llm.requests().getFirst().message().contains("Causal Model: price -> demand"));

        CausalResult whatIf = reasoner.whatIf("What if we had not advertised?", null);
        // A null context is accepted. A reply with no markers becomes the whole answer.
        assertEquals("Sales would have dropped.", whatIf.answer());
        // When no CONFIDENCE line is present, the confidence defaults to 0.5.
        assertEquals(0.5, whatIf.confidence());

        // The out-of-range CONFIDENCE: 250 comes back as 1.0.
        assertEquals(1.0, reasoner.intervene("Give discounts", null).confidence());
    }
}
