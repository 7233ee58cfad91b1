/*
 * Runs the ReAct executor, which alternates model turns with actions: it parses an Action and
 * Action Input, gets an observation from the handler and feeds it into the next prompt until a
 * Final Answer. It also covers the other ways the loop ends: an unknown action, a stop condition
 * and the step cap.
 */
package com.zalsavan.reasoning.react;

import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReActExecutorTest {

    @Test
    void runsActionsUntilAFinalAnswer() {
        // The first reply ends with its own "Observation: 41". The second rule matches only once
        // the handler's 42 is in the prompt, so the final answer of 42 shows that the handler's
        // observation is used.
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("Observation: 42", "Thought: I know it now.\nFinal Answer: 42")
                .on("Question: ", "Thought: I should compute.\nAction: calc\nAction Input: 6*7\nObservation: 41");
        List<String> calls = new ArrayList<>();
        // The handler records every call and answers only "calc", returning empty for any other
        // action.
        ActionHandler handler = (action, input) -> {
            calls.add(action + "(" + input + ")");
            return action.equals("calc") ? Optional.of("42") : Optional.empty();
        };

        ReActResult result = ReActExecutor.builder().llm(llm).actionHandler(handler)
                .availableActions("calc: arithmetic").build().execute("What is 6*7?");

        assertEquals(ReActStatus.SUCCESS, result.getStatus());
        assertEquals("42", result.getFinalAnswer());
        assertEquals(List.of("calc(6*7)"), calls);
        // Two model calls happen: one that acts and one that answers.
        assertEquals(2, result.getTotalLLMCalls());
        // Available actions are listed in the system prompt.
        assertTrue(llm.requests().getFirst().systemPrompt().contains("Available actions: calc: arithmetic"));
    }

    @Test
    void unknownActionsAndStopConditionsEndTheLoop() {
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("is not available", "Thought: nothing works")
                .on("Question: ", "Thought: try\nAction: fly\nAction Input: moon");
        // noActionFor(1) ends the loop after one step without a usable action.
        ReActResult result = ReActExecutor.builder().llm(llm).actionHandler((a, i) -> Optional.empty())
                .stopCondition(StopCondition.noActionFor(1)).build().execute("Go?");

        assertEquals(ReActStatus.STOPPED, result.getStatus());
        // An empty handler result becomes an observation naming the unavailable action.
        assertEquals("Action 'fly' is not available.", result.getSteps().getFirst().getObservation().orElseThrow());
        // On a stop, the last thought stands in as the final answer.
        assertEquals("nothing works", result.getFinalAnswer());

        // With no stop condition, the thinking-only reply repeats until maxSteps of 2 is reached.
        ReActResult capped = ReActExecutor.builder().llm(llm).actionHandler((a, i) -> Optional.empty())
                .maxSteps(2).build().execute("Go?");
        assertEquals(ReActStatus.MAX_STEPS_REACHED, capped.getStatus());
    }
}
