package com.zalsavan.session.consolidation;

import com.zalsavan.session.extraction.ExtractedKnowledge;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * Result of a memory consolidation operation.
 *
 * <p>Contains the generated summary, extracted knowledge, and statistics.
 *
 * @param sessionId the session that was consolidated
 * @param summary the conversation summary
 * @param extractedKnowledge list of extracted knowledge items
 * @param originalMessageCount original number of messages in the conversation
 * @param consolidatedMessageCount number of messages kept after compaction
 * @param duration how long consolidation took
 */
public record ConsolidationResult(
        String sessionId,
        String summary,
        List<ExtractedKnowledge> extractedKnowledge,
        int originalMessageCount,
        int consolidatedMessageCount,
        Duration duration) {

    /**
     * Only sessionId is checked, so summary and duration may be null. The knowledge list is stored
     * as an immutable copy and null becomes an empty list, so hasKnowledge and knowledgeCount
     * never see null.
     */
    public ConsolidationResult {
        Objects.requireNonNull(sessionId);
        extractedKnowledge = extractedKnowledge != null ? List.copyOf(extractedKnowledge) : List.of();
    }

    /**
     * Returns true if any knowledge was extracted.
     */
    public boolean hasKnowledge() {
        return !extractedKnowledge.isEmpty();
    }

    /**
     * Returns the number of knowledge items extracted.
     */
    public int knowledgeCount() {
        return extractedKnowledge.size();
    }
}
