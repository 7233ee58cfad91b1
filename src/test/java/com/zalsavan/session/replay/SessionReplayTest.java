/*
 * Walks a five-turn session through SessionReplay's cursor (next, previous, last), its tool-call
 * and predicate filters, its text summaries and its stats.
 */
package com.zalsavan.session.replay;

import com.zalsavan.session.AgentSession;
import com.zalsavan.session.TurnType;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.NoSuchElementException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionReplayTest {

    @Test
    void navigatesFiltersAndSummarizes() {
        AgentSession session = AgentSession.start("coder", "/shop")
                .addUserMessage("Add a cart")
                .addToolCall("fileRead", Map.of())
                .addToolResult("fileRead", "class Cart {}")
                .addToolCall("fileWrite", Map.of())
                .addAssistantMessage("Done");
        SessionReplay replay = SessionReplay.of(session);

        // The cursor starts before the first step, so the first next gives turn one. previous then
        // returns from turn two to turn one, after which hasPrevious is false.
        assertEquals(TurnType.USER_MESSAGE, replay.next().type());
        assertEquals(TurnType.TOOL_CALL, replay.next().type());
        assertEquals(TurnType.USER_MESSAGE, replay.previous().type());
        assertFalse(replay.hasPrevious());
        // last moves the cursor to the fifth step, so hasNext is false and next throws.
        assertEquals("Done", replay.last().content());
        assertFalse(replay.hasNext());
        assertThrows(NoSuchElementException.class, replay::next);
        // fileRead and fileWrite are the two TOOL_CALL turns; the fileRead result is a separate
        // TOOL_RESULT and is not counted.
        assertEquals(2, replay.toolCalls().size());
        // Called with the cursor at the end, replayUntil still finds the third turn, the tool
        // result earlier in the session.
        assertEquals(TurnType.TOOL_RESULT,
                replay.replayUntil(ReplayStep::isToolResult).orElseThrow().type());

        assertTrue(replay.summarize().contains("Initial Request:\nAdd a cart"));
        assertTrue(replay.compactSummary().startsWith("coder | 5 steps | 2 tools |"));
        SessionReplay.ReplayStats stats = replay.getStats();
        assertEquals(5, stats.totalSteps());
        // fileRead and fileWrite are the two distinct tool names.
        assertEquals(2, stats.uniqueTools());
    }
}
