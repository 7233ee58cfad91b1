/*
 * Resolves reasoning strategies by name through the default factory and runs each one against a
 * context that holds a scripted client and a tool list. It checks success flags, answers and
 * metadata, that unknown names are refused, and that a ReAct loop with no final answer fails.
 */
package com.zalsavan.reasoning.integration;

import com.zalsavan.reasoning.ReasoningStrategyHandle;
import com.zalsavan.reasoning.ReasoningStrategyHandle.ReasoningContext;
import com.zalsavan.reasoning.ReasoningStrategyHandle.ReasoningResult;
import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultReasoningStrategyHandleFactoryTest {

    /**
     * One factory serves every test. Each create call returns a handle ready to reason with any
     * context.
     */
    private final ReasoningStrategyHandle.Factory factory = new DefaultReasoningStrategyHandleFactory();

    @Test
    void eachNamedStrategyReasonsWithTheContextsLlm() {
        // A single client serves all four strategies, and each rule keys on text that only one
        // kind of prompt carries. "FINAL ANSWER:\\s*$" needs a prompt ending in that marker, while
        // "FINAL ANSWER:\"" needs the marker followed by a quote.
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("Available actions: search: web", "Thought: easy\nFinal Answer: 4")
                .on("REASONING PATH SO FAR:", "80")
                .on("Merge these partial solutions", "Add them: 4")
                .on("Improve this solution", "Add them carefully: 4")
                .on("Generate 3 different|Next steps:", "1. Add them\n2. Count up")
                .on("FINAL ANSWER:\\s*$", "4")
                .on("FINAL ANSWER:\"", "FINAL ANSWER: 4");
        // Each tool is the nested function map with a name and a description, which the ReAct
        // prompt lists as "search: web".
        ReasoningContext context = new ReasoningContext(llm,
                List.of(Map.of("function", Map.of("name", "search", "description", "web"))));

        // Lookup ignores case, so "ReAct" resolves to the strategy whose metadata reports "react".
        ReasoningResult react = factory.create("ReAct").reason("2+2?", context);
        assertTrue(react.success());
        assertEquals("4", react.answer());
        assertEquals("react", react.metadata().get("strategy"));

        assertTrue(factory.create("tot").reason("2+2?", context).success());
        assertTrue(factory.create("got").reason("2+2?", context).success());
        ReasoningResult consistent = factory.create("self-consistency").reason("2+2?", context);
        assertEquals("4", consistent.answer());
        // The handle's name matches the name it was created with.
        assertEquals("self-consistency", factory.create("self-consistency").name());
    }

    @Test
    void unknownStrategyIsRefused() {
        // An unknown name fails at creation, not when reasoning.
        assertThrows(IllegalArgumentException.class, () -> factory.create("astrology"));
        // A null tool list is accepted. A model that only ever thinks runs out of steps, and the
        // result is unsuccessful, with an answer explaining that no final answer was reached.
        ReasoningResult failed = factory.create("react").reason("?", new ReasoningContext(
                new ScriptedLLMClient().on("Question", "Thought: hmm"), null));
        assertFalse(failed.success());
        assertTrue(failed.answer().startsWith("No final answer reached after"));
    }
}
