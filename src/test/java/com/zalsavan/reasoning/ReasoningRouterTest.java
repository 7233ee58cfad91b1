/*
 * Exercises the router, which sends each prompt to either a reasoning model or a standard model
 * depending on a reasoning score. It checks that every shorter chat overload ends up in the routed
 * form, and that question words score the same whatever their capitalisation.
 */
package com.zalsavan.reasoning;

import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ReasoningRouterTest {

    @Test
    void defaultChatFormsFunnelIntoTheRoutedFourArgumentChat() {
        // "." matches any prompt, so each stub answers everything, and the reply text alone shows
        // which model was picked.
        ScriptedLLMClient reasoning = new ScriptedLLMClient().on(".", "deep");
        ScriptedLLMClient standard = new ScriptedLLMClient().on(".", "quick");
        ReasoningRouter router = ReasoningRouter.builder()
                .reasoningModel(reasoning).standardModel(standard).threshold(0.3).build();

        assertEquals("quick", router.chat("hello there").getContent());
        // The proof request is routed to the reasoning model with the 0.3 threshold, and the
        // second argument reaches that model as its system prompt.
        assertEquals("deep", router.chat("Prove the theorem by induction", "be formal").getContent());
        // The full form, with empty optionals and a trailing 0.9f, still sends the short greeting
        // to the standard model.
        assertEquals("quick", router.chat("hi", Optional.empty(), Optional.empty(), Optional.empty(), 0.9f)
                .getContent());
        assertEquals("be formal", reasoning.requests().getFirst().systemPrompt());
        // Two of the three calls went to the standard model: "hello there" and "hi".
        assertEquals(2, standard.requests().size());
    }

    @Test
    void capitalisedHowAndWhyQuestionsScoreLikeLowerCaseOnes() {
        ReasoningRouter router = ReasoningRouter.builder()
                .reasoningModel(new ScriptedLLMClient()).standardModel(new ScriptedLLMClient()).build();
        // A question opening with "How" scores the same 0.1 as one opening with "why". With no
        // threshold set, that score still selects the standard model.
        assertEquals(0.1, router.calculateReasoningScore("How does this work?"), 1e-9);
        assertEquals(0.1, router.calculateReasoningScore("why does this work?"), 1e-9);
        assertEquals(router.getStandardModel(), router.selectModel("How does this work?"));
    }
}
