/*
 * Checks how the thinking client splits a model reply into thinking blocks and a final answer. It
 * also checks what the client sends: the caller's system prompt followed by a budget notice, and
 * prior turns passed in as history. A scripted client returns fixed replies and records each
 * request, so the test can inspect it afterwards.
 */
package com.zalsavan.reasoning;

import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtendedThinkingClientTest {

    @Test
    void separatesThinkingBlocksFromTheAnswer() {
        // The pattern escapes the plus sign, as in regex syntax. The reply mixes lowercase and
        // uppercase thinking tags, and both blocks are expected back, so tag matching ignores
        // case.
        ScriptedLLMClient llm = new ScriptedLLMClient().on("Problem: 2\\+2",
                "<thinking>Two and two.</thinking>\n<THINKING>Makes four.</THINKING>\n<answer>4</answer>");
        ExtendedThinkingClient client = ExtendedThinkingClient.builder().anthropic(llm).thinkingBudget(500).build();

        ThinkingResult result = client.think("2+2", Optional.of("Be exact."));

        assertEquals("4", result.getFinalAnswer());
        assertEquals(List.of("Two and two.", "Makes four."), result.getThinkingBlocks());
        // The combined process text joins the blocks in reply order with one blank line between
        // them.
        assertEquals("Two and two.\n\nMakes four.", result.getThinkingProcess());
        // The caller's system prompt comes first, then a blank line, then the budget sentence
        // carrying the number given to thinkingBudget.
        assertTrue(llm.requests().getFirst().systemPrompt().startsWith("Be exact.\n\nYou have a thinking budget of 500"));
    }

    @Test
    void historyIsSentAndAnAnswerWithoutTagsIsTheRestOfTheReply() {
        // "earlier" appears only in the history entry, not in the new question, so this rule
        // matches only if the history reaches the request.
        ScriptedLLMClient llm = new ScriptedLLMClient().on("earlier", "<thinking>recall</thinking> Paris");
        ThinkingResult result = ExtendedThinkingClient.builder().anthropic(llm).build()
                .thinkWithHistory("And the capital?", List.of(Map.of("role", "user", "content", "earlier")));

        // There are no answer tags, so the text after the thinking block becomes the answer,
        // trimmed of its leading space.
        assertEquals("Paris", result.getFinalAnswer());
        assertTrue(result.hasThinking());
    }
}
