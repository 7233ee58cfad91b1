/*
 * Tests three context compactors on one six-message conversation. Truncation shortens a long tool
 * result. LLM summarization replaces the older middle messages with a summary message. Two-phase
 * compaction truncates first, then summarizes, and declines histories that are too short. The
 * trigger ratio and the token estimate are also checked.
 */
package com.zalsavan.context.compaction;

import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompactorTest {

    /**
     * Compaction needs at least four messages and keeps the last two untouched.
     */
    private final CompactionConfig config = CompactionConfig.builder()
            .minMessagesForCompaction(4).preserveLastN(2).build();

    private static List<Map<String, Object>> conversation() {
        List<Map<String, Object>> messages = new ArrayList<>();
        messages.add(Map.of("role", "system", "content", "You are helpful"));
        messages.add(Map.of("role", "user", "content", "read the file"));
        // This is the only long message: a 300-character tool result and the target of truncation.
        messages.add(Map.of("role", "tool", "content", "x".repeat(300)));
        messages.add(Map.of("role", "assistant", "content", "It is long"));
        messages.add(Map.of("role", "user", "content", "thanks"));
        messages.add(Map.of("role", "assistant", "content", "welcome"));
        return messages;
    }

    @Test
    void truncatorShortensOldToolResultsOnly() {
        CompactionResult result = new TruncatingCompactor(100).compact(conversation(), config);

        assertTrue(result.compactionPerformed());
        assertEquals(6, result.messages().size());
        // The tool result keeps its first 100 characters plus the truncation marker, and all six
        // messages remain.
        assertEquals("x".repeat(100) + "...[truncated]", result.messages().get(2).get("content"));
        assertTrue(result.compactedTokens() < result.originalTokens());
    }

    @Test
    void summarizerReplacesOlderMessagesWithTheSummary() {
        // The pattern matches a '[user]: read the file' line, so the summarizer's prompt must
        // render each message as its role in brackets followed by its content.
        ScriptedLLMClient llm = new ScriptedLLMClient().on("\\[user\\]: read the file", "User read a file.");
        CompactionResult result = new LLMContextCompactor(llm).compact(conversation(), config);

        assertEquals(List.of("You are helpful", "[Conversation Summary]\nUser read a file.", "thanks", "welcome"),
                result.messages().stream().map(m -> m.get("content")).toList());
        // The system message and the last two messages survive; the three between them, indices 1
        // to 3, fold into the summary.
        assertEquals(3, result.summarizedMessageCount());
        assertEquals("User read a file.", result.summary());

        List<Map<String, Object>> messages = conversation();
        // A client with no rules yields no summary, so compaction is reported as not performed and
        // the messages equal the input.
        CompactionResult failed = new LLMContextCompactor(new ScriptedLLMClient()).compact(messages, config);
        assertFalse(failed.compactionPerformed());
        assertEquals(conversation(), failed.messages());
    }

    @Test
    void twoPhaseTruncatesThenSummarizesAndDeclinesShortHistories() {
        // This rule matches only the truncation marker, so getting a summary proves the summarizer
        // received the truncator's output.
        ScriptedLLMClient llm = new ScriptedLLMClient().on("\\.\\.\\.\\[truncated\\]", "Short summary.");
        TwoPhaseCompactor compactor = new TwoPhaseCompactor(new TruncatingCompactor(50), new LLMContextCompactor(llm));

        CompactionResult result = compactor.compact(conversation(), config);
        assertEquals("Short summary.", result.summary());
        assertEquals(4, result.messages().size());

        List<Map<String, Object>> shortHistory = conversation().subList(0, 3);
        CompactionResult declined = compactor.compact(shortHistory, config);
        assertFalse(declined.compactionPerformed());
        // Three messages are below the minimum of four, so the same list instance comes back. The
        // request count stays at one, the call made for the full conversation.
        assertSame(shortHistory, declined.messages());
        assertEquals(1, llm.requests().size());
    }

    @Test
    void shouldCompactAtTheThresholdRatio() {
        ContextCompactor compactor = new TruncatingCompactor();
        CompactionConfig defaults = new CompactionConfig();
        // With defaults, 8000 of 10000 tokens triggers compaction and 7999 does not, so the
        // trigger ratio of 0.8 counts when reached exactly.
        assertTrue(compactor.shouldCompact(8000, 10000, defaults));
        assertFalse(compactor.shouldCompact(7999, 10000, defaults));
        // One user message with eight content characters is expected to estimate at 4 tokens.
        assertEquals(compactor.estimateTokens(List.of(Map.of("role", "user", "content", "12345678"))), 4);
    }
}
