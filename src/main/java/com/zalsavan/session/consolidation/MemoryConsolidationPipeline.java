/*
 * Consolidates one session. It extracts knowledge, keeps items whose confidence reaches a minimum,
 * optionally prunes decayed entries already in a KnowledgeStore, saves the kept items, then
 * optionally compacts the session's turns into a summary. Only the extractor is required; the
 * store, compactor and compaction config are optional, and their steps are skipped when they are
 * null. Extraction, pruning, each save and compaction catch their own exceptions and log them, so
 * a failing stage leaves an empty or partial result instead of aborting. Pruning runs before
 * saving, so items saved in a run are not examined by that same run's pruning.
 */
package com.zalsavan.session.consolidation;

import com.zalsavan.context.compaction.CompactionConfig;
import com.zalsavan.context.compaction.CompactionResult;
import com.zalsavan.context.compaction.ContextCompactor;
import com.zalsavan.session.AgentSession;
import com.zalsavan.session.ConversationTurn;
import com.zalsavan.session.extraction.ExtractedKnowledge;
import com.zalsavan.session.extraction.KnowledgeExtractor;
import com.zalsavan.session.extraction.KnowledgeStore;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipeline that consolidates session memories.
 *
 * <p>Runs extraction → filtering → storage → summarization as a coordinated pipeline.
 *
 * <p>Usage:
 * <pre>{@code
 * MemoryConsolidationPipeline pipeline = MemoryConsolidationPipeline.builder()
 *     .knowledgeExtractor(extractor)
 *     .contextCompactor(compactor)
 *     .forgettingCurve(ForgettingCurve.NONE)
 *     .build();
 *
 * ConsolidationResult result = pipeline.consolidate(session);
 * }</pre>
 */
public final class MemoryConsolidationPipeline {

    private static final Logger log = LoggerFactory.getLogger(MemoryConsolidationPipeline.class);

    private final KnowledgeExtractor knowledgeExtractor;
    private final ContextCompactor contextCompactor;
    private final KnowledgeStore knowledgeStore;
    private final ForgettingCurve forgettingCurve;
    private final CompactionConfig compactionConfig;
    /**
     * Inclusive lower bound on an item's confidence for it to be stored and returned.
     */
    private final double minKnowledgeConfidence;

    private MemoryConsolidationPipeline(Builder builder) {
        this.knowledgeExtractor = Objects.requireNonNull(builder.knowledgeExtractor,
                "knowledgeExtractor is required");
        this.contextCompactor = builder.contextCompactor;
        this.knowledgeStore = builder.knowledgeStore;
        this.forgettingCurve = builder.forgettingCurve;
        this.compactionConfig = builder.compactionConfig;
        this.minKnowledgeConfidence = builder.minKnowledgeConfidence;
    }

    /**
     * Runs the full consolidation pipeline on a session.
     */
    public ConsolidationResult consolidate(AgentSession session) {
        Objects.requireNonNull(session, "session is required");
        // Timing starts before extraction, so the reported duration covers every stage.
        Instant start = Instant.now();

        log.debug("Starting consolidation for session: {}", session.getId());

        // Step 1: Extract knowledge
        List<ExtractedKnowledge> allKnowledge = extractKnowledge(session);

        // Step 2: Filter by confidence
        List<ExtractedKnowledge> filtered = allKnowledge.stream()
                .filter(k -> k.confidence() >= minKnowledgeConfidence)
                .toList();

        // The filter keeps items at or above the minimum: at the default 0.5, an item at 0.5 is
        // kept and one at 0.49 is dropped.
        log.debug("Filtered {}/{} knowledge items above confidence {}",
                filtered.size(), allKnowledge.size(), minKnowledgeConfidence);

        // Step 3: Apply forgetting curve
        if (forgettingCurve != ForgettingCurve.NONE && knowledgeStore != null) {
            // Needs both a non-NONE curve and a store, since the entries to prune come from the
            // store.
            applyForgettingCurve();
        }

        // Step 4: Store knowledge
        if (knowledgeStore != null) {
            // Each save has its own try, so one failure does not stop the rest; the result still
            // lists every filtered item, including any that failed to save.
            for (ExtractedKnowledge k : filtered) {
                try {
                    knowledgeStore.save(k);
                } catch (Exception e) {
                    log.warn("Failed to save knowledge: {}", e.getMessage());
                }
            }
        }

        // Step 5: Generate summary
        String summary = "";
        // Without compaction, or if it fails or declines, the summary stays empty; without it, or
        // if it fails, the kept count equals the turn count.
        int originalCount = session.getTurns().size();
        int consolidatedCount = originalCount;

        // Compaction needs both the compactor and its config; if either is missing, the summary
        // stays empty.
        if (contextCompactor != null && compactionConfig != null) {
            try {
                List<Map<String, Object>> messages = turnsToMessages(session.getTurns());
                CompactionResult compResult = contextCompactor.compact(messages, compactionConfig);
                // A null summary from the compactor becomes an empty string.
                summary = Objects.requireNonNullElse(compResult.summary(), "");
                consolidatedCount = compResult.compactedMessageCount();
            } catch (Exception e) {
                log.warn("Context compaction failed: {}", e.getMessage());
            }
        }

        Duration duration = Duration.between(start, Instant.now());
        log.info("Consolidation complete: {} knowledge items, {}ms",
                filtered.size(), duration.toMillis());

        return new ConsolidationResult(
                session.getId(), summary, filtered,
                originalCount, consolidatedCount, duration);
    }

    /**
     * A failing extractor yields an empty list, so nothing is saved, but pruning and compaction
     * still run.
     */
    private List<ExtractedKnowledge> extractKnowledge(AgentSession session) {
        try {
            return knowledgeExtractor.extract(session);
        } catch (Exception e) {
            log.error("Knowledge extraction failed: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * The decayed score is used only to decide deletion; kept entries keep their stored
     * confidence. With LINEAR, an entry at 0.5 that is 85 days old gives 0.5 * (1 - 0.85) = 0.075,
     * below 0.1, and is deleted; at 45 days it gives 0.275 and stays. One try covers the whole
     * loop, so an exception stops the remaining entries from being examined.
     */
    private void applyForgettingCurve() {
        try {
            // Every stored entry is examined, so the oldest, most decayed ones are reached too.
            List<ExtractedKnowledge> existing = knowledgeStore.listRecent(knowledgeStore.count());
            Instant now = Instant.now();

            for (ExtractedKnowledge k : existing) {
                // The curves turn this into whole hours divided by 24, so partial hours are
                // dropped.
                Duration age = Duration.between(k.extractedAt(), now);
                double decayed = forgettingCurve.decay(k.confidence(), age);

                if (decayed < 0.1) {
                    knowledgeStore.delete(k.id());
                    log.debug("Removed decayed knowledge: {}", k.id());
                }
            }
        } catch (Exception e) {
            log.warn("Forgetting curve application failed: {}", e.getMessage());
        }
    }

    /**
     * Each turn becomes a mutable map with keys role and content, in the order of the turns.
     */
    private List<Map<String, Object>> turnsToMessages(List<ConversationTurn> turns) {
        List<Map<String, Object>> messages = new ArrayList<>();
        for (ConversationTurn turn : turns) {
            Map<String, Object> msg = new HashMap<>();
            msg.put("role", turn.role());
            msg.put("content", turn.content());
            messages.add(msg);
        }
        return messages;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private KnowledgeExtractor knowledgeExtractor;
        private ContextCompactor contextCompactor;
        private KnowledgeStore knowledgeStore;
        /**
         * NONE skips the pruning step entirely.
         */
        private ForgettingCurve forgettingCurve = ForgettingCurve.NONE;
        private CompactionConfig compactionConfig;
        private double minKnowledgeConfidence = 0.5;

        private Builder() {}

        public Builder knowledgeExtractor(KnowledgeExtractor extractor) {
            this.knowledgeExtractor = extractor;
            return this;
        }

        public Builder contextCompactor(ContextCompactor compactor) {
            this.contextCompactor = compactor;
            return this;
        }

        public Builder knowledgeStore(KnowledgeStore store) {
            this.knowledgeStore = store;
            return this;
        }

        public Builder forgettingCurve(ForgettingCurve curve) {
            this.forgettingCurve = curve;
            return this;
        }

        public Builder compactionConfig(CompactionConfig config) {
            this.compactionConfig = config;
            return this;
        }

        /**
         * No range check is done; a value at or below the lowest extracted confidence keeps every
         * item.
         */
        public Builder minKnowledgeConfidence(double confidence) {
            this.minKnowledgeConfidence = confidence;
            return this;
        }

        public MemoryConsolidationPipeline build() {
            return new MemoryConsolidationPipeline(this);
        }
    }
}
