/*
 * Persists agent sessions as one JSON file per session, in a folder named for the session's UTC
 * start date, and keeps a small in-memory index (id, date, agent, project, start time, outcome,
 * tags) that is mirrored to index.json in the base directory. Construction creates the base
 * directory, loads the index, and then evicts expired sessions. Loading rebuilds the index by
 * scanning the date folders when index.json is absent or unreadable. Every query filters only the
 * cached index and then loads full sessions from disk for the matching entries. Saves and deletes
 * change the cache first and then rewrite index.json with the same temp-file-then-move write used
 * for session files. Unreadable session files are renamed aside and dropped from the index instead
 * of failing the caller.
 */
package com.zalsavan.session;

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
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-based session store using JSON files.
 *
 * <p>Directory structure:
 * <pre>
 * basePath/
 *   yyyy-MM-dd/
 *     session-{id}.json
 *   index.json
 * </pre>
 */
public class FileSessionStore implements SessionStore {

    private static final Logger logger = LoggerFactory.getLogger(FileSessionStore.class);

    private final Path basePath;
    private final ObjectMapper objectMapper;
    /**
     * Keyed by session id and used by every query, count and existence check. A session file on
     * disk with no entry here stays invisible to lookups until a rebuild.
     */
    private final Map<String, SessionIndex> indexCache;
    /**
     * Serializes only the snapshot-and-write of index.json in saveIndex. Cache mutations rely on
     * the concurrent map and are not made under this lock.
     */
    private final Object indexLock = new Object();

    /**
     * Retention window in days. Zero or a negative value turns eviction off.
     */
    private final long maxAgeDays;

    public FileSessionStore(String basePath) {
        // A retention of zero keeps sessions indefinitely.
        this(basePath, 0);
    }

    public FileSessionStore(String basePath, long maxAgeDays) {
        this.basePath = Paths.get(basePath);
        this.objectMapper = createObjectMapper();
        this.indexCache = new ConcurrentHashMap<>();
        this.maxAgeDays = maxAgeDays;
        // Order matters here. The directory must exist before loadIndex can rebuild and write
        // index.json, and evictExpired reads the cache that loadIndex fills.
        ensureDirectoryExists();
        loadIndex();
        evictExpired();
    }

    private ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        // Writes Instants as ISO-8601 text instead of numbers, which relies on the JavaTimeModule
        // registered just above.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Field visibility ANY lets Jackson read and write SessionData's package-private fields
        // without getters or setters.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        return mapper;
    }

    private void ensureDirectoryExists() {
        try {
            Files.createDirectories(basePath);
        } catch (IOException e) {
            throw new StateException("Failed to create session store directory: " + basePath, e);
        }
    }

    @Override
    public void save(AgentSession session) {
        try {
            // Create date-based directory
            LocalDate date = session.getStartTime().atZone(ZoneOffset.UTC).toLocalDate();
            // The folder name is the UTC calendar date, so sessions started at 23:30 UTC and at
            // 00:10 UTC the next day land in different folders whatever the host's zone.
            // updateIndex derives the same string, which keeps index entries and file paths in
            // step.
            Path dateDir = basePath.resolve(date.toString());
            // Succeeds when the folder already exists.
            Files.createDirectories(dateDir);

            // Save session file atomically (write tmp, then move)
            Path sessionFile = dateDir.resolve("session-" + session.getId() + ".json");
            SessionData data = SessionData.from(session);
            // The file is written before the index is touched. If this throws, the cache and
            // index.json keep their previous entry for this id.
            writeAtomically(sessionFile, data);

            // Update index
            updateIndex(session);

        } catch (IOException e) {
            // Only IOException is wrapped here. A StateException from saveIndex inside updateIndex
            // propagates unchanged.
            throw new StateException("Failed to save session: " + session.getId(), e);
        }
    }

    @Override
    public Optional<AgentSession> load(String sessionId) {
        // Only the cache is consulted. An id without an entry returns empty without touching the
        // disk.
        SessionIndex idx = indexCache.get(sessionId);
        if (idx == null) {
            return Optional.empty();
        }

        Path sessionFile = basePath.resolve(idx.date).resolve("session-" + sessionId + ".json");
        // An entry whose file has vanished is pruned from the cache and from index.json, so later
        // queries skip it.
        if (!Files.exists(sessionFile)) {
            removeIndexEntry(sessionId);
            return Optional.empty();
        }

        try {
            SessionData data = objectMapper.readValue(sessionFile.toFile(), SessionData.class);
            return Optional.of(data.toSession());
        } catch (IOException e) {
            // A file that exists but fails to parse is renamed aside and its entry dropped, so the
            // next load of this id returns empty straight from the cache check.
            quarantine(sessionFile);
            removeIndexEntry(sessionId);
            return Optional.empty();
        }
    }

    @Override
    public boolean delete(String sessionId) {
        SessionIndex idx = indexCache.get(sessionId);
        if (idx == null) {
            return false;
        }

        Path sessionFile = basePath.resolve(idx.date).resolve("session-" + sessionId + ".json");

        try {
            // The entry is removed only when a file was actually deleted. If the file is already
            // gone, this returns false and keeps the entry, which the next load of that id then
            // prunes.
            boolean deleted = Files.deleteIfExists(sessionFile);
            if (deleted) {
                indexCache.remove(sessionId);
                saveIndex();
            }
            return deleted;
        } catch (IOException e) {
            throw new StateException("Failed to delete session: " + sessionId, e);
        }
    }

    @Override
    public List<String> listSessionIds() {
        // Returns a copy, so callers can't change the cache. The order follows the concurrent
        // map's iteration and is unspecified.
        return new ArrayList<>(indexCache.keySet());
    }

    @Override
    public List<AgentSession> findByDate(LocalDate date) {
        // Compares the stored folder string with date.toString(), the ISO yyyy-MM-dd form. Unlike
        // the other finders, the result is left unsorted. load may remove entries while this
        // stream walks the map, which ConcurrentHashMap's weakly consistent iteration tolerates.
        return indexCache.values().stream()
                .filter(idx -> idx.date.equals(date.toString()))
                .map(idx -> load(idx.id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentSession> findByDateRange(LocalDate startDate, LocalDate endDate) {
        return indexCache.values().stream()
                .filter(idx -> {
                    try {
                        LocalDate date = LocalDate.parse(idx.date);
                        // Both ends are inclusive. For a range of day 1 to day 3, a day-3 bucket
                        // passes because it is not after the end date.
                        return !date.isBefore(startDate) && !date.isAfter(endDate);
                    } catch (DateTimeParseException e) {
                        // Index has an unparseable date (corrupt or stray directory).
                        // Skipping it avoids crashing the whole range scan.
                        logger.debug("Skipping index entry with non-date bucket: {}", idx.date);
                        return false;
                    }
                })
                .map(idx -> load(idx.id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(Comparator.comparing(AgentSession::getStartTime).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentSession> findByAgent(String agentName) {
        // The call is agentName.equals(...), so an entry with a null agent simply fails to match.
        // A null argument throws NullPointerException once the cache has any entry. Results are
        // sorted newest start time first.
        return indexCache.values().stream()
                .filter(idx -> agentName.equals(idx.agentName))
                .map(idx -> load(idx.id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(Comparator.comparing(AgentSession::getStartTime).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentSession> findByProject(String projectPath) {
        return indexCache.values().stream()
                .filter(idx -> projectPath.equals(idx.projectPath))
                .map(idx -> load(idx.id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(Comparator.comparing(AgentSession::getStartTime).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentSession> findByTag(String tag) {
        // Entries rebuilt from files without tags may carry a null list, hence the guard before
        // contains.
        return indexCache.values().stream()
                .filter(idx -> idx.tags != null && idx.tags.contains(tag))
                .map(idx -> load(idx.id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(Comparator.comparing(AgentSession::getStartTime).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentSession> findByOutcome(SessionOutcome outcome) {
        // Matches the enum's name() string. updateIndex stores outcome.name(), while rebuilt
        // entries carry whatever string the file held, so an unrecognized name never matches any
        // outcome.
        return indexCache.values().stream()
                .filter(idx -> outcome.name().equals(idx.outcome))
                .map(idx -> load(idx.id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(Comparator.comparing(AgentSession::getStartTime).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentSession> findRecent(int limit) {
        // The limit is applied before loading, so fewer than limit sessions come back when some of
        // the newest entries fail to load. The sort requires every entry's startTime to be
        // non-null, and a negative limit makes Stream.limit throw IllegalArgumentException.
        return indexCache.values().stream()
                .sorted(Comparator.comparing((SessionIndex idx) -> idx.startTime).reversed())
                .limit(limit)
                .map(idx -> load(idx.id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    @Override
    public int count() {
        // Counts index entries, not files on disk.
        return indexCache.size();
    }

    @Override
    public boolean exists(String sessionId) {
        SessionIndex idx = indexCache.get(sessionId);
        if (idx == null) {
            return false;
        }
        // Needs both an index entry and the file. A file without an entry reports false.
        return Files.exists(basePath.resolve(idx.date).resolve("session-" + sessionId + ".json"));
    }

    /**
     * Evicts sessions whose start time is older than {@code maxAgeDays} days
     * from both the on-disk store and the in-memory index.
     *
     * <p>Called once at construction time. No-op when {@code maxAgeDays <= 0},
     * preserving the default unbounded behavior.
     *
     * @return the number of sessions evicted, or 0 when retention is disabled
     */
    public int evictExpired() {
        // Also short-circuits the call made by the constructor, so retention-free stores never
        // scan the index.
        if (maxAgeDays <= 0) {
            return 0;
        }
        // DAYS on an Instant is exactly 86,400 seconds. With maxAgeDays 30, a session started 31
        // days ago is before the cutoff and evicted, while one started 29 days ago is kept.
        Instant cutoff = Instant.now().minus(maxAgeDays, ChronoUnit.DAYS);
        // Collecting ids into a list first avoids removing from the map while its values are being
        // streamed. Entries with no start time are never evicted.
        List<String> expired = indexCache.values().stream()
                .filter(idx -> idx.startTime != null && idx.startTime.isBefore(cutoff))
                .map(SessionIndex::id)
                .toList();
        for (String id : expired) {
            // The entry leaves the cache even if the file delete below fails. That file then stays
            // on disk with no index entry and is not retried.
            SessionIndex idx = indexCache.remove(id);
            if (idx != null) {
                try {
                    Path sessionFile = basePath.resolve(idx.date).resolve("session-" + id + ".json");
                    Files.deleteIfExists(sessionFile);
                } catch (IOException e) {
                    logger.warn("Failed to delete expired session file: {}", id, e);
                }
            }
        }
        // index.json is rewritten once for the whole batch, and only when something was evicted.
        if (!expired.isEmpty()) {
            saveIndex();
            logger.info("Evicted {} expired session(s) older than {} days", expired.size(), maxAgeDays);
        }
        return expired.size();
    }

    @Override
    public void clear() {
        try {
            try (Stream<Path> walk = Files.walk(basePath)) {
                // Reverse path order visits children before their parent, so files go before their
                // folders. The base directory itself is kept. Failed deletes are ignored, which
                // can leave a non-empty folder behind.
                walk.sorted(Comparator.reverseOrder())
                        .filter(p -> !p.equals(basePath))
                        .forEach(p -> {
                            try {
                                Files.delete(p);
                            } catch (IOException e) {
                                // Best effort
                            }
                        });
            }
            indexCache.clear();
            // index.json was deleted by the walk above. This writes it back as an empty list.
            saveIndex();
        } catch (IOException e) {
            throw new StateException("Failed to clear session store", e);
        }
    }

    private void loadIndex() {
        Path indexFile = basePath.resolve("index.json");
        // An index file that parses but is stale is trusted as is. Only a missing or unreadable
        // file triggers a scan of the session files.
        if (Files.exists(indexFile)) {
            try {
                List<SessionIndex> indices = objectMapper.readValue(
                        indexFile.toFile(),
                        new TypeReference<List<SessionIndex>>() {});
                for (SessionIndex idx : indices) {
                    // If the file lists an id twice, the later entry overwrites the earlier one.
                    indexCache.put(idx.id, idx);
                }
            } catch (IOException e) {
                // Index unreadable: discard it and rebuild from the session files themselves
                rebuildIndex();
            }
        } else {
            rebuildIndex();
        }
    }

    private void rebuildIndex() {
        // Starts from an empty cache, so entries come only from files found by the scan.
        indexCache.clear();
        try {
            if (!Files.exists(basePath)) {
                return;
            }
            try (Stream<Path> dateDirs = Files.list(basePath)) {
                // Only folders whose names parse as ISO dates are scanned, so stray folders under
                // the base path are ignored.
                dateDirs.filter(Files::isDirectory)
                        .filter(this::isDateDirectory)
                        .forEach(dateDir -> {
                            try (Stream<Path> files = Files.list(dateDir)) {
                                // The .json suffix excludes in-progress .tmp files and quarantined
                                // .corrupt-<millis> files, so neither is indexed.
                                files.filter(f -> f.toString().endsWith(".json"))
                                        .forEach(this::indexSession);
                            } catch (IOException e) {
                                // Skip unreadable date directory
                            }
                        });
            }
            // saveIndex reports failure as StateException, not IOException, so a failed write
            // escapes the catch below and surfaces from the constructor.
            saveIndex();
        } catch (IOException e) {
            // Best effort: an empty index is a valid starting state
        }
    }

    private boolean isDateDirectory(Path dir) {
        try {
            LocalDate.parse(dir.getFileName().toString());
            return true;
        } catch (DateTimeParseException e) {
            logger.debug("Skipping non-date directory during index rebuild: {}", dir.getFileName());
            return false;
        }
    }

    private void indexSession(Path sessionFile) {
        try {
            SessionData data = objectMapper.readValue(sessionFile.toFile(), SessionData.class);
            // The date is taken from the parent folder name, not from startTime, so the entry
            // always resolves to where the file actually sits.
            SessionIndex idx = new SessionIndex(
                    data.id,
                    data.agentName,
                    data.projectPath,
                    sessionFile.getParent().getFileName().toString(),
                    data.startTime,
                    data.outcome,
                    data.tags
            );
            // Keyed by the id inside the file, not the file name. If two files hold the same id,
            // whichever is listed last wins.
            indexCache.put(data.id, idx);
        } catch (IOException e) {
            logger.debug("Skipping unreadable session file during index rebuild: {}", sessionFile);
        }
    }

    private void updateIndex(AgentSession session) {
        // Same UTC date derivation as save, so the entry's date matches the folder the file was
        // just written to.
        LocalDate date = session.getStartTime().atZone(ZoneOffset.UTC).toLocalDate();
        SessionIndex idx = new SessionIndex(
                session.getId(),
                session.getAgentName(),
                session.getProjectPath(),
                date.toString(),
                session.getStartTime(),
                session.getOutcome().name(),
                session.getTags()
        );
        // Record equality compares every component, including tags by List.equals. An identical
        // re-save therefore skips the index rewrite, while a changed outcome or tag list triggers
        // it.
        SessionIndex previous = indexCache.put(session.getId(), idx);
        // Only rewrite index.json when the entry actually changed — avoids a
        // full-index rewrite on every save of an unchanged entry, while still
        // persisting metadata updates (e.g. outcome).
        if (!idx.equals(previous)) {
            saveIndex();
        }
    }

    private void removeIndexEntry(String sessionId) {
        // Writes only when an entry was actually removed. A write failure is logged instead of
        // thrown, so load can still return empty to its caller.
        if (indexCache.remove(sessionId) != null) {
            try {
                saveIndex();
            } catch (StateException e) {
                logger.warn("Failed to persist stale index entry removal: {}", sessionId, e);
            }
        }
    }

    private void saveIndex() {
        Path indexFile = basePath.resolve("index.json");
        synchronized (indexLock) {
            try {
                // The values are copied into a list under the lock. Concurrent callers can't
                // interleave writes to the shared index.json.tmp file.
                writeAtomically(indexFile, new ArrayList<>(indexCache.values()));
            } catch (IOException e) {
                throw new StateException("Failed to save session index: " + indexFile, e);
            }
        }
    }

    /**
     * Writes {@code value} as JSON to a sibling temp file and atomically moves it
     * over {@code target}. A crash mid-write leaves the previous file intact rather
     * than a truncated (and unloadable) JSON document.
     */
    private void writeAtomically(Path target, Object value) throws IOException {
        // The temp file sits in the same folder, and so on the same filesystem, which is what
        // makes an atomic rename possible. Its name, for example index.json.tmp, keeps rebuilds
        // from indexing it.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        objectMapper.writeValue(tmp.toFile(), value);
        try {
            Files.move(tmp, target,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replacing move when the filesystem can't rename atomically.
            // This keeps the write working but drops the crash guarantee.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Renames a corrupt session file aside so it stops being re-attempted on
     * every load/startup but is preserved for inspection.
     */
    private void quarantine(Path sessionFile) {
        // Produces names like session-abc.json.corrupt-<millis>. The millisecond suffix keeps
        // repeated quarantines of the same id apart, and the name no longer ends in .json, so
        // rebuilds skip it.
        Path quarantined = sessionFile.resolveSibling(sessionFile.getFileName() + ".corrupt-"
                + Instant.now().toEpochMilli());
        try {
            Files.move(sessionFile, quarantined, StandardCopyOption.REPLACE_EXISTING);
            logger.warn("Quarantined corrupt session file: {} -> {}", sessionFile, quarantined);
        } catch (IOException e) {
            // A failed rename leaves the corrupt file in place. load still drops its index entry.
            logger.warn("Failed to quarantine corrupt session file: {}", sessionFile, e);
        }
    }

    /**
     * Lightweight session index entry.
     */
    record SessionIndex(
            String id,
            String agentName,
            String projectPath,
            String date,
            Instant startTime,
            String outcome,
            List<String> tags
    ) {}

    /**
     * Session data for serialization.
     */
    static class SessionData {
        /**
         * JSON properties missing from a file leave these fields null. toSession substitutes empty
         * collections and parseOutcome substitutes UNKNOWN, so such files still load.
         */
        String id;
        String agentName;
        Instant startTime;
        Instant endTime;
        String projectPath;
        List<ConversationTurn> turns;
        Map<String, Object> metadata;
        List<String> tags;
        String outcome;

        static SessionData from(AgentSession session) {
            SessionData data = new SessionData();
            data.id = session.getId();
            data.agentName = session.getAgentName();
            data.startTime = session.getStartTime();
            data.endTime = session.getEndTime();
            data.projectPath = session.getProjectPath();
            // new ArrayList and new HashMap take shallow copies. Later changes to the session's
            // lists or map don't alter this snapshot, but the contained turn objects are shared.
            data.turns = new ArrayList<>(session.getTurns());
            data.metadata = new HashMap<>(session.getMetadata());
            data.tags = new ArrayList<>(session.getTags());
            // Requires a non-null outcome. A null one throws NullPointerException before anything
            // is written.
            data.outcome = session.getOutcome().name();
            return data;
        }

        AgentSession toSession() {
            // Null collections become immutable empty ones, so the restored session never receives
            // null lists or maps from this path.
            return AgentSession.restore(
                    id,
                    agentName,
                    startTime,
                    endTime,
                    projectPath,
                    turns != null ? turns : List.of(),
                    metadata != null ? metadata : Map.of(),
                    tags != null ? tags : List.of(),
                    parseOutcome(outcome)
            );
        }

        /**
         * Maps an outcome name to the enum, degrading to {@code UNKNOWN} when the
         * name is missing or unrecognized instead of throwing and discarding the
         * whole record.
         */
        private static SessionOutcome parseOutcome(String outcome) {
            if (outcome == null) {
                return SessionOutcome.UNKNOWN;
            }
            try {
                // valueOf is exact and case-sensitive, so a stored name that differs only in case
                // falls through to UNKNOWN.
                return SessionOutcome.valueOf(outcome);
            } catch (IllegalArgumentException e) {
                return SessionOutcome.UNKNOWN;
            }
        }
    }
}
