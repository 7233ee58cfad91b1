/*
 * Persists each knowledge record as its own JSON file in a subdirectory named by the type's key,
 * and keeps an in-memory map from id to a small index entry that is mirrored to index.json. The
 * constructor creates the directories, then fills the map from index.json, or by scanning the type
 * directories when that file is absent or unreadable. Lookups and queries start from the map and
 * read each record from disk through load, which drops an entry whose file has vanished. Every
 * write goes to a temp file that is then moved into place, and each change to the map is followed
 * by rewriting the whole index file.
 */
package com.zalsavan.session.extraction;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.zalsavan.state.StateException;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-based knowledge store implementation.
 * 
 * <p>
 * Stores each knowledge item as an individual JSON file, organized by type.
 * Maintains an index file for fast lookups.
 * 
 * <p>
 * <b>Storage Structure</b>:
 * 
 * <pre>
 * base-path/
 * ├── index.json                      # Fast lookup index
 * ├── problem-solution/
 * │   ├── knowledge-{id}.json         # Individual knowledge files
 * ├── pattern/
 * ├── decision/
 * ├── learning/
 * └── antipattern/
 * </pre>
 * 
 * <p>
 * <b>Thread Safety</b>: This implementation is thread-safe for individual
 * operations
 * but concurrent modifications to the index may need external synchronization.
 */
public class FileKnowledgeStore implements KnowledgeStore {

    private static final Logger logger = LoggerFactory.getLogger(FileKnowledgeStore.class);

    private final Path basePath;
    private final ObjectMapper objectMapper;
    /**
     * Maps record id to its index entry; load, count and every query consult only this map, so a
     * file on disk whose id is not here is never found.
     */
    private final Map<String, KnowledgeIndex> indexCache;
    /**
     * Serializes writers of index.json and its shared temp file; the map itself is updated outside
     * this lock.
     */
    private final Object indexLock = new Object();

    /**
     * Create a new FileKnowledgeStore.
     * 
     * @param basePath Base directory for knowledge storage (e.g.,
     *                 ".tns/knowledge")
     */
    public FileKnowledgeStore(String basePath) {
        this.basePath = Paths.get(basePath);
        this.objectMapper = createObjectMapper();
        this.indexCache = new ConcurrentHashMap<>();

        // Must run before loadIndex, because a rebuild lists each type directory and saveIndex
        // writes into basePath.
        ensureDirectoryExists();
        loadIndex();
    }

    private ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        // Writes Instant fields as ISO-8601 text rather than numeric timestamps, which the
        // JavaTimeModule reads back.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Lets Jackson detect fields of any visibility, including the private fields that records
        // carry.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        return mapper;
    }

    private void ensureDirectoryExists() {
        try {
            Files.createDirectories(basePath);
            // Create subdirectories for each type
            for (ExtractionType type : ExtractionType.values()) {
                // Subdirectory names come from getKey, so SOLUTION lives in "problem-solution",
                // the same path save and load resolve.
                Files.createDirectories(basePath.resolve(type.getKey()));
            }
        } catch (IOException e) {
            throw new StateException("Failed to create knowledge store directory: " + basePath, e);
        }
    }

    @Override
    public void save(ExtractedKnowledge knowledge) {
        try {
            // The path is derived from type key and id; for example, id "abc" of type PATTERN goes
            // to basePath/pattern/knowledge-abc.json.
            Path typeDir = basePath.resolve(knowledge.type().getKey());
            Path knowledgeFile = typeDir.resolve("knowledge-" + knowledge.id() + ".json");
            // The file is written first; if that write throws, the index is left untouched.
            writeAtomically(knowledgeFile, knowledge);

            // Update index
            updateIndex(knowledge);

        } catch (IOException e) {
            throw new StateException("Failed to save knowledge: " + knowledge.id(), e);
        }
    }

    @Override
    public Optional<ExtractedKnowledge> load(String id) {
        // Existence is decided by the index alone; no directory scan happens here.
        KnowledgeIndex idx = indexCache.get(id);
        if (idx == null) {
            return Optional.empty();
        }

        // The path uses the type key stored in the index entry, which matches the directory save
        // chose.
        Path knowledgeFile = basePath.resolve(idx.type).resolve("knowledge-" + id + ".json");

        // A missing file removes the stale entry and persists the index; removeIndexEntry only
        // logs a save failure, so the caller still gets empty.
        if (!Files.exists(knowledgeFile)) {
            removeIndexEntry(id);
            return Optional.empty();
        }

        try {
            // An unreadable file surfaces as StateException here, whereas a rebuild silently skips
            // such files.
            return Optional.of(objectMapper.readValue(knowledgeFile.toFile(), ExtractedKnowledge.class));
        } catch (IOException e) {
            throw new StateException("Failed to load knowledge: " + id, e);
        }
    }

    @Override
    public boolean delete(String id) {
        KnowledgeIndex idx = indexCache.get(id);
        if (idx == null)
            return false;

        Path knowledgeFile = basePath.resolve(idx.type).resolve("knowledge-" + id + ".json");

        try {
            // The entry is removed and the index rewritten only when a file was actually deleted;
            // if the file was already gone this returns false and the entry stays until a later
            // load drops it.
            boolean deleted = Files.deleteIfExists(knowledgeFile);
            if (deleted) {
                indexCache.remove(id);
                saveIndex();
            }
            return deleted;
        } catch (IOException e) {
            throw new StateException("Failed to delete knowledge: " + id, e);
        }
    }

    @Override
    public List<ExtractedKnowledge> search(String query, KnowledgeFilter filter) {
        // The query is lowercased once with Locale.ROOT; a null query matches every record,
        // leaving only the filter.
        String searchText = query != null ? query.toLowerCase(Locale.ROOT) : null;

        // Every indexed record is read from disk before filtering, and sorting by confidence
        // descending happens before the limit, so the limit keeps the highest-confidence matches.
        return indexCache.values().stream()
                .map(idx -> load(idx.id))
                .filter(Optional::isPresent)
                .map(Optional::get)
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
        // Tags are joined with spaces, so a query can span two tags; for example, ["java",
        // "spring"] gives "java spring", which contains "a sp".
        String tags = String.join(" ", k.tags()).toLowerCase(Locale.ROOT);

        // Plain substring tests on lowercased text, so matching is case-insensitive and needs no
        // whole-word hit.
        return content.contains(query) || problem.contains(query) || summary.contains(query) || tags.contains(query);
    }

    @Override
    public List<ExtractedKnowledge> findSimilar(ExtractedKnowledge knowledge, int limit) {
        // Simple similarity based on type, tags, and content keywords
        Set<String> targetTags = new HashSet<>(knowledge.tags());
        // The input's keywords are computed once and reused for every candidate.
        Set<String> targetWords = extractKeywords(knowledge.content());

        // The entry with the input's id is skipped so the input never matches itself, and scores
        // of 0.1 or below are dropped; a different type with no shared tags and 1 of 20 keywords
        // shared scores 0.4 * 1/20 = 0.02 and is excluded.
        return indexCache.values().stream()
                .filter(idx -> !idx.id.equals(knowledge.id()))
                .map(idx -> load(idx.id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(k -> new ScoredKnowledge(k, calculateSimilarity(k, knowledge.type(), targetTags, targetWords)))
                .filter(sk -> sk.score > 0.1)
                .sorted(Comparator.comparingDouble(ScoredKnowledge::score).reversed())
                .limit(limit)
                .map(ScoredKnowledge::knowledge)
                .collect(Collectors.toList());
    }

    /**
     * Pairs each record with its score so the stream can sort by score and still return the
     * record.
     */
    private record ScoredKnowledge(ExtractedKnowledge knowledge, double score) {
    }

    private Set<String> extractKeywords(String text) {
        if (text == null)
            return Set.of();
        // Splits on non-word characters and keeps words longer than three characters; the limit of
        // 20 applies before deduplication, so repeats count toward it, e.g. "Use the cache: cache
        // misses" yields {cache, misses}.
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("\\W+"))
                .filter(w -> w.length() > 3)
                .limit(20)
                .collect(Collectors.toSet());
    }

    private double calculateSimilarity(ExtractedKnowledge k, ExtractionType targetType,
            Set<String> targetTags, Set<String> targetWords) {
        // Scores fall between 0 and 1: 0.3 for the same type, up to 0.3 for the share of the
        // input's tags found, up to 0.4 for the share of its keywords found; same type, 1 of 2
        // tags and 5 of 10 keywords gives 0.3 + 0.15 + 0.2 = 0.65.
        double score = 0.0;

        // Same type gives base score
        if (k.type() == targetType)
            score += 0.3;

        // Tag overlap
        Set<String> kTags = new HashSet<>(k.tags());
        // The intersection is taken on a fresh set, leaving the candidate's tag list unchanged.
        kTags.retainAll(targetTags);
        // Skipping this term when the input has no tags avoids dividing by zero; the tag part then
        // adds nothing.
        if (!targetTags.isEmpty()) {
            score += 0.3 * ((double) kTags.size() / targetTags.size());
        }

        // Keyword overlap
        // A copy, since extractKeywords returns an immutable empty set for null content.
        Set<String> kWords = new HashSet<>(extractKeywords(k.content()));
        kWords.retainAll(targetWords);
        // Same guard for keywords, e.g. when the input's content has no word longer than three
        // characters.
        if (!targetWords.isEmpty()) {
            score += 0.4 * ((double) kWords.size() / targetWords.size());
        }

        return score;
    }

    @Override
    public List<ExtractedKnowledge> listByType(ExtractionType type) {
        // Filtering on the type key held in the index avoids reading files of other types; results
        // are newest first by extractedAt.
        return indexCache.values().stream()
                .filter(idx -> type.getKey().equals(idx.type))
                .map(idx -> load(idx.id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(Comparator.comparing(ExtractedKnowledge::extractedAt).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public List<ExtractedKnowledge> listBySession(String sessionId) {
        // The argument is dereferenced, so a null sessionId throws NullPointerException; entries
        // with no session never match.
        return indexCache.values().stream()
                .filter(idx -> sessionId.equals(idx.sessionId))
                .map(idx -> load(idx.id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(Comparator.comparing(ExtractedKnowledge::extractedAt).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public List<ExtractedKnowledge> listRecent(int limit) {
        // Sorting and limiting happen on index entries before any file is read, so at most limit
        // files are loaded; entries whose files are gone drop out after the limit, so fewer than
        // limit may be returned.
        return indexCache.values().stream()
                .sorted(Comparator.comparing((KnowledgeIndex idx) -> idx.extractedAt).reversed())
                .limit(limit)
                .map(idx -> load(idx.id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    @Override
    public int count() {
        // Counts index entries, which can include records whose files are gone until a load
        // notices.
        return indexCache.size();
    }

    @Override
    public int countByType(ExtractionType type) {
        // Answered from the index without reading any file.
        return (int) indexCache.values().stream()
                .filter(idx -> type.getKey().equals(idx.type))
                .count();
    }

    @Override
    public void clear() {
        try {
            // Delete all knowledge files
            for (ExtractionType type : ExtractionType.values()) {
                Path typeDir = basePath.resolve(type.getKey());
                if (Files.exists(typeDir)) {
                    try (Stream<Path> files = Files.list(typeDir)) {
                        // Only names ending in ".json" are deleted, so a leftover
                        // "knowledge-x.json.tmp" does not match.
                        files.filter(p -> p.toString().endsWith(".json"))
                                .forEach(p -> {
                                    try {
                                        // A failed delete is skipped, and the index is cleared
                                        // regardless.
                                        Files.delete(p);
                                    } catch (IOException e) {
                                        // Ignore
                                    }
                                });
                    }
                }
            }
            indexCache.clear();
            // Persists an empty list, so the next start loads an empty index instead of rebuilding
            // from files.
            saveIndex();
        } catch (IOException e) {
            throw new StateException("Failed to clear knowledge store", e);
        }
    }

    @Override
    public KnowledgeStore.KnowledgeStats getStats() {
        int total = indexCache.size();
        int solutions = countByType(ExtractionType.SOLUTION);
        int patterns = countByType(ExtractionType.PATTERN);
        int decisions = countByType(ExtractionType.DECISION);
        int learnings = countByType(ExtractionType.LEARNING);
        int antipatterns = countByType(ExtractionType.ANTIPATTERN);
        // Every figure comes from index entries with no file reads; sessions are counted as
        // distinct non-null ids.
        long sessionCount = indexCache.values().stream()
                .map(idx -> idx.sessionId)
                .filter(Objects::nonNull)
                .distinct()
                .count();

        // Averages to 0.0 when the store is empty.
        double avgConfidence = indexCache.values().stream()
                .mapToDouble(idx -> idx.confidence)
                .average()
                .orElse(0.0);

        return new KnowledgeStore.KnowledgeStats(total, solutions, patterns, decisions, learnings,
                antipatterns, (int) sessionCount, avgConfidence);
    }

    // ===== Index Management =====

    private void loadIndex() {
        Path indexFile = basePath.resolve("index.json");

        if (Files.exists(indexFile)) {
            try {
                // The TypeReference keeps the list's element type so entries are read as
                // KnowledgeIndex rather than maps.
                List<KnowledgeIndex> indices = objectMapper.readValue(indexFile.toFile(),
                        new TypeReference<List<KnowledgeIndex>>() {
                        });
                // A later entry with a repeated id replaces an earlier one.
                for (KnowledgeIndex idx : indices) {
                    indexCache.put(idx.id, idx);
                }
            } catch (IOException e) {
                // Rebuild index if corrupted
                rebuildIndex();
            }
        } else {
            // Build index from existing files
            rebuildIndex();
        }
    }

    private void rebuildIndex() {
        // Clearing first ensures no entries from a partly read index survive the rebuild.
        indexCache.clear();

        try {
            for (ExtractionType type : ExtractionType.values()) {
                Path typeDir = basePath.resolve(type.getKey());
                if (Files.exists(typeDir)) {
                    try (Stream<Path> files = Files.list(typeDir)) {
                        // Each file is parsed on its own, and indexKnowledge skips unreadable
                        // ones, so one bad file does not stop the scan.
                        files.filter(p -> p.toString().endsWith(".json"))
                                .forEach(this::indexKnowledge);
                    }
                }
            }
            // Persisting the result lets the next start read index.json instead of scanning again;
            // an IOException from listing is swallowed and the map keeps whatever was indexed so
            // far.
            saveIndex();
        } catch (IOException e) {
            // Don't fail
        }
    }

    private void indexKnowledge(Path knowledgeFile) {
        try {
            ExtractedKnowledge k = objectMapper.readValue(knowledgeFile.toFile(), ExtractedKnowledge.class);
            KnowledgeIndex idx = new KnowledgeIndex(
                    k.id(),
                    k.type().getKey(),
                    k.sessionId(),
                    k.extractedAt(),
                    k.confidence());
            // Keyed by the id inside the JSON, not by the file name.
            indexCache.put(k.id(), idx);
        } catch (IOException e) {
            // Skip corrupted files
        }
    }

    private void updateIndex(ExtractedKnowledge knowledge) {
        KnowledgeIndex idx = new KnowledgeIndex(
                knowledge.id(),
                knowledge.type().getKey(),
                knowledge.sessionId(),
                knowledge.extractedAt(),
                knowledge.confidence());
        // put returns the old entry, and records compare by value, so re-saving an unchanged id,
        // type, session, time and confidence skips rewriting index.json; on a first save previous
        // is null, so the index is written.
        KnowledgeIndex previous = indexCache.put(knowledge.id(), idx);
        if (!idx.equals(previous)) {
            saveIndex();
        }
    }

    private void removeIndexEntry(String id) {
        // The index file is rewritten only when an entry was actually present.
        if (indexCache.remove(id) != null) {
            try {
                saveIndex();
            } catch (StateException e) {
                // Logged rather than thrown so load can still answer empty.
                logger.warn("Failed to persist stale index entry removal: {}", id, e);
            }
        }
    }

    private void saveIndex() {
        Path indexFile = basePath.resolve("index.json");
        // The lock covers both the snapshot and the write; the snapshot is a list, the shape
        // loadIndex reads back.
        synchronized (indexLock) {
            try {
                writeAtomically(indexFile, new ArrayList<>(indexCache.values()));
            } catch (IOException e) {
                throw new StateException("Failed to save knowledge index: " + indexFile, e);
            }
        }
    }

    private void writeAtomically(Path target, Object value) throws IOException {
        // The temp file sits beside the target, e.g. index.json.tmp, in the same directory, so the
        // move is a rename within one file system.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        objectMapper.writeValue(tmp.toFile(), value);

        try {
            // With ATOMIC_MOVE, a reader sees either the old content or the new, never a
            // half-written file.
            Files.move(tmp, target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replacing move when the file system cannot move atomically.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Lightweight index entry for fast lookups.
     */
    record KnowledgeIndex(
            String id,
            String type,
            String sessionId,
            Instant extractedAt,
            double confidence) {
    }
}
