/*
 * Defines how agent sessions become ExtractedKnowledge items. Implementations supply the
 * type-restricted extract method and the confidence threshold, and the default methods route calls
 * without a type set to every ExtractionType constant and concatenate results across sessions.
 */
package com.zalsavan.session.extraction;

import com.zalsavan.session.AgentSession;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public interface KnowledgeExtractor {

    default List<ExtractedKnowledge> extract(AgentSession session) {
        return extract(session, EnumSet.allOf(ExtractionType.class));
    }

    List<ExtractedKnowledge> extract(AgentSession session, Set<ExtractionType> types);

    default List<ExtractedKnowledge> extractAll(List<AgentSession> sessions) {
        // Results are flattened in the order of the input sessions, and nothing is deduplicated
        // across sessions.
        return sessions.stream()
            .flatMap(session -> extract(session).stream())
            .toList();
    }

    default List<ExtractedKnowledge> extractAll(List<AgentSession> sessions, Set<ExtractionType> types) {
        return sessions.stream()
            .flatMap(session -> extract(session, types).stream())
            .toList();
    }

    double getMinConfidence();

    KnowledgeExtractor withMinConfidence(double minConfidence);
}
