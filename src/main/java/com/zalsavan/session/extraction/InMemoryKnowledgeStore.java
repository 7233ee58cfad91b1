/*
 * Holds knowledge records in a map keyed by id, with nothing persisted; every method works
 * directly on the map's values. Search applies the filter and a case-insensitive substring match,
 * then ranks by confidence before applying the filter's limit. Similarity here is a yes-or-no test
 * rather than a score: any other record of the same type, or one sharing at least one tag,
 * qualifies, and the results are ranked by confidence.
 */
package com.zalsavan.session.extraction;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * In-memory knowledge store for testing and temporary use.
 * 
 * <p>
 * Data is lost when the JVM exits. Uses ConcurrentHashMap for thread-safe
 * operations.
 */
public class InMemoryKnowledgeStore implements KnowledgeStore {

    /**
     * Keyed by record id, so saving a record whose id is already present replaces the earlier one.
     */
    private final Map<String, ExtractedKnowledge> storage = new ConcurrentHashMap<>();

    @Override
    public void save(ExtractedKnowledge knowledge) {
        storage.put(knowledge.id(), knowledge);
    }

    @Override
    public Optional<ExtractedKnowledge> load(String id) {
        return Optional.ofNullable(storage.get(id));
    }

    @Override
    public boolean delete(String id) {
        return storage.remove(id) != null;
    }

    @Override
    public List<ExtractedKnowledge> search(String query, KnowledgeFilter filter) {
        // A null query matches every record, leaving only the filter to narrow the results.
        String searchText = query != null ? query.toLowerCase(Locale.ROOT) : null;

        // Sorting by confidence descending comes before the limit, so the highest-confidence
        // matches are kept.
        return storage.values().stream()
                .filter(filter::matches)
                .filter(k -> searchText == null || matchesQuery(k, searchText))
                .sorted(Comparator.comparingDouble(ExtractedKnowledge::confidence).reversed())
                .limit(filter.limit())
                .collect(Collectors.toList());
    }

    private boolean matchesQuery(ExtractedKnowledge k, String query) {
        String content = k.content() != null ? k.content().toLowerCase(Locale.ROOT) : "";
        String problem = k.problem() != null ? k.problem().toLowerCase(Locale.ROOT) : "";
        String summary = k.summary() != null ? k.summary().toLowerCase(Locale.ROOT) : "";
        // Joining tags with spaces lets a query span two adjacent tags, for example "a sp"
        // matching ["java", "spring"].
        String tags = String.join(" ", k.tags()).toLowerCase(Locale.ROOT);

        return content.contains(query) ||
                problem.contains(query) ||
                summary.contains(query) ||
                tags.contains(query);
    }

    @Override
    public List<ExtractedKnowledge> findSimilar(ExtractedKnowledge knowledge, int limit) {
        // Simple similarity based on type and common tags
        Set<String> targetTags = new HashSet<>(knowledge.tags());

        // The input's own id is excluded; the rest are ordered by confidence, not by how many tags
        // they share.
        return storage.values().stream()
                .filter(k -> !k.id().equals(knowledge.id()))
                .filter(k -> {
                    // A record of the same type qualifies without any tag check.
                    if (k.type() == knowledge.type())
                        return true;
                    Set<String> kTags = new HashSet<>(k.tags());
                    // The intersection is computed on a copy so the candidate's tag list is left
                    // unchanged; an empty intersection rejects the record.
                    kTags.retainAll(targetTags);
                    return !kTags.isEmpty();
                })
                .sorted(Comparator.comparingDouble(ExtractedKnowledge::confidence).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    @Override
    public List<ExtractedKnowledge> listByType(ExtractionType type) {
        // Types are compared by enum identity; results are newest first.
        return storage.values().stream()
                .filter(k -> k.type() == type)
                .sorted(Comparator.comparing(ExtractedKnowledge::extractedAt).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public List<ExtractedKnowledge> listBySession(String sessionId) {
        // A null sessionId throws NullPointerException, and records without a session never match.
        return storage.values().stream()
                .filter(k -> sessionId.equals(k.sessionId()))
                .sorted(Comparator.comparing(ExtractedKnowledge::extractedAt).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public List<ExtractedKnowledge> listRecent(int limit) {
        // The whole map is sorted before the limit is applied, so the newest records are returned.
        return storage.values().stream()
                .sorted(Comparator.comparing(ExtractedKnowledge::extractedAt).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    @Override
    public int count() {
        return storage.size();
    }

    @Override
    public int countByType(ExtractionType type) {
        return (int) storage.values().stream()
                .filter(k -> k.type() == type)
                .count();
    }

    @Override
    public void clear() {
        // Removes every record; nothing else is kept to reset.
        storage.clear();
    }

    @Override
    public KnowledgeStore.KnowledgeStats getStats() {
        int total = storage.size();
        int solutions = countByType(ExtractionType.SOLUTION);
        int patterns = countByType(ExtractionType.PATTERN);
        int decisions = countByType(ExtractionType.DECISION);
        int learnings = countByType(ExtractionType.LEARNING);
        int antipatterns = countByType(ExtractionType.ANTIPATTERN);
        // Sessions are counted as distinct non-null ids, and the average falls back to 0.0 on an
        // empty store.
        long sessionCount = storage.values().stream()
                .map(ExtractedKnowledge::sessionId)
                .filter(Objects::nonNull)
                .distinct()
                .count();

        double avgConfidence = storage.values().stream()
                .mapToDouble(ExtractedKnowledge::confidence)
                .average()
                .orElse(0.0);

        return new KnowledgeStore.KnowledgeStats(total, solutions, patterns, decisions, learnings,
                antipatterns, (int) sessionCount, avgConfidence);
    }
}
