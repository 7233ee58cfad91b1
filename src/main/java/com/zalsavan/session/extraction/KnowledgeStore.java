/*
 * Declares how ExtractedKnowledge is stored and queried, with static factories for a file-backed
 * store rooted at a base path and for an in-memory store. Implementations supply saving, loading,
 * deletion, filtered search, listings, counts and statistics, and the default methods route batch
 * saves and unfiltered searches to those.
 */
package com.zalsavan.session.extraction;

import java.util.List;
import java.util.Optional;

public interface KnowledgeStore {

    static KnowledgeStore file(String basePath) {
        return new FileKnowledgeStore(basePath);
    }

    static KnowledgeStore inMemory() {
        return new InMemoryKnowledgeStore();
    }

    void save(ExtractedKnowledge knowledge);

    default void saveAll(List<ExtractedKnowledge> knowledgeList) {
        // Saves one item at a time in list order; if a save throws, the loop stops and items saved
        // before it stay saved.
        for (ExtractedKnowledge k : knowledgeList) {
            save(k);
        }
    }

    Optional<ExtractedKnowledge> load(String id);

    boolean delete(String id);

    default List<ExtractedKnowledge> search(String query) {
        // KnowledgeFilter.all() puts no type, tag, session or time restriction on results, sets
        // minimum confidence 0, and sets a limit of 100.
        return search(query, KnowledgeFilter.all());
    }

    List<ExtractedKnowledge> search(String query, KnowledgeFilter filter);

    List<ExtractedKnowledge> findSimilar(ExtractedKnowledge knowledge, int limit);

    List<ExtractedKnowledge> listByType(ExtractionType type);

    List<ExtractedKnowledge> listBySession(String sessionId);

    List<ExtractedKnowledge> listRecent(int limit);

    int count();

    int countByType(ExtractionType type);

    void clear();

    KnowledgeStats getStats();

    record KnowledgeStats(
        int totalCount,
        int solutionCount,
        int patternCount,
        int decisionCount,
        int learningCount,
        int antipatternCount,
        int sessionCount,
        double averageConfidence
    ) {}
}
