/*
 * Runs the consolidation pipeline on a session: it extracts knowledge with a scripted LLM, drops
 * low-confidence items, removes stored items whose decayed value has faded and compacts the
 * messages into a summary. It also drives the auto-consolidation manager through its
 * message-count, token and session-end triggers, and it checks each forgetting curve against age.
 */
package com.zalsavan.session.consolidation;

import com.zalsavan.context.compaction.CompactionConfig;
import com.zalsavan.context.compaction.LLMContextCompactor;
import com.zalsavan.session.AgentSession;
import com.zalsavan.session.extraction.ExtractedKnowledge;
import com.zalsavan.session.extraction.KnowledgeStore;
import com.zalsavan.session.extraction.LLMKnowledgeExtractor;
import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MemoryConsolidationPipelineTest {

    /**
     * Extraction prompts that mention "PROBLEM-SOLUTION" yield two items. Other extraction prompts
     * yield an empty list, and summarisation prompts yield a fixed summary.
     */
    private final ScriptedLLMClient llm = new ScriptedLLMClient()
            .on("PROBLEM-SOLUTION", """
                    [{"content": "Pin the version", "tags": ["build"], "confidence": 0.9},
                     {"content": "Maybe reboot", "tags": ["guess"], "confidence": 0.4}]""")
            .on("Summarize the following", "They pinned the version.")
            .on("Extract", "[]");

    /**
     * Builds a session with the given number of user messages.
     */
    private AgentSession session(int turns) {
        AgentSession session = AgentSession.start("coder", "/p");
        for (int i = 0; i < turns; i++) {
            session.addUserMessage("message " + i);
        }
        return session;
    }

    @Test
    void extractsFiltersForgetsStoresAndSummarizes() {
        KnowledgeStore store = KnowledgeStore.inMemory();
        // The stale item is 60 days old with confidence 0.5, while the fresh ones are new with
        // confidence 0.9.
        ExtractedKnowledge stale = ExtractedKnowledge.learning().content("Old tip").confidence(0.5)
                .extractedAt(Instant.now().minus(Duration.ofDays(60))).build();
        store.save(stale);
        for (int i = 0; i < 100; i++) {
            store.save(ExtractedKnowledge.learning().content("Fresh tip " + i).confidence(0.9).build());
        }
        MemoryConsolidationPipeline pipeline = MemoryConsolidationPipeline.builder()
                .knowledgeExtractor(new LLMKnowledgeExtractor(llm))
                .knowledgeStore(store)
                .forgettingCurve(ForgettingCurve.EXPONENTIAL)
                .contextCompactor(new LLMContextCompactor(llm))
                .compactionConfig(CompactionConfig.builder().minMessagesForCompaction(4).preserveLastN(2).build())
                .build();

        // Trace: "Maybe reboot" at 0.4 is dropped and "Pin the version" is kept, and the stale
        // item is forgotten. The store then holds 100 fresh items plus the new one, 101 in all.
        // Six messages meet the minimum of 4 for compaction, so a summary is produced.
        ConsolidationResult result = pipeline.consolidate(session(6));

        assertEquals(List.of("Pin the version"), result.extractedKnowledge().stream().map(ExtractedKnowledge::content).toList());
        assertFalse(store.load(stale.id()).isPresent());
        assertEquals(101, store.count());
        assertEquals("They pinned the version.", result.summary());
        assertEquals(6, result.originalMessageCount());
    }

    @Test
    void summaryIsEmptyWhenTheCompactorDeclines() {
        MemoryConsolidationPipeline pipeline = MemoryConsolidationPipeline.builder()
                .knowledgeExtractor(new LLMKnowledgeExtractor(llm))
                .contextCompactor(new LLMContextCompactor(llm))
                .compactionConfig(new CompactionConfig())
                .build();

        // Two messages under the default config are not compacted, so the summary is empty rather
        // than null.
        assertEquals("", pipeline.consolidate(session(2)).summary());
    }

    @Test
    void managerFiresOnEachConfiguredTrigger() {
        MemoryConsolidationPipeline pipeline = MemoryConsolidationPipeline.builder()
                .knowledgeExtractor(new LLMKnowledgeExtractor(llm)).build();
        AutoConsolidationManager manager = AutoConsolidationManager.builder().pipeline(pipeline)
                .triggers(EnumSet.of(ConsolidationTrigger.MESSAGE_COUNT, ConsolidationTrigger.TOKEN_LIMIT))
                .messageCountThreshold(3).tokenBudget(100).tokenThresholdPercent(50).build();
        AgentSession session = session(1);

        // 10 tokens on the first message trips neither trigger.
        assertNull(manager.onMessageAdded(session, 10));
        // This call puts the token figure past half of the 100 budget, so consolidation runs and
        // the message counter resets to 0.
        assertTrue(manager.onMessageAdded(session, 51).hasKnowledge());
        assertEquals(0, manager.getMessagesSinceLastConsolidation());
        assertNull(manager.onMessageAdded(session, 10));
        assertNull(manager.onMessageAdded(session, 10));
        // The third message since the reset reaches the count threshold of 3.
        assertTrue(manager.onMessageAdded(session, 10).hasKnowledge());
        // ON_SESSION_END is not a configured trigger, so ending the session does nothing.
        assertNull(manager.onSessionEnd(session));

        AutoConsolidationManager onEnd = AutoConsolidationManager.builder().pipeline(pipeline)
                .triggers(EnumSet.of(ConsolidationTrigger.ON_SESSION_END)).build();
        // With only the session-end trigger configured, ending the session consolidates it.
        assertEquals(session.getId(), onEnd.onSessionEnd(session).sessionId());
    }

    @Test
    void forgettingCurvesDecayByAge() {
        // NONE leaves the value unchanged. LINEAR takes 1.0 down to 0.7 over 30 days, and at 150
        // days, where the same rate would go below zero, it returns 0.0. EXPONENTIAL gives e^-1.5
        // at 30 days.
        Duration thirtyDays = Duration.ofDays(30);
        assertEquals(0.8, ForgettingCurve.NONE.decay(0.8, thirtyDays));
        assertEquals(0.7, ForgettingCurve.LINEAR.decay(1.0, thirtyDays), 1e-9);
        assertEquals(0.0, ForgettingCurve.LINEAR.decay(1.0, Duration.ofDays(150)));
        assertEquals(Math.exp(-1.5), ForgettingCurve.EXPONENTIAL.decay(1.0, thirtyDays), 1e-9);
    }
}
