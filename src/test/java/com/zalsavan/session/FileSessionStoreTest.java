/*
 * Saves agent sessions to a file store in a temporary directory and reads them back through fresh
 * store instances. It checks that turns, outcome and tags survive the round trip, that every
 * finder filters on its field, and how the store handles deletes and clearing, sessions past their
 * retention limit, and unreadable files.
 */
package com.zalsavan.session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileSessionStoreTest {

    /**
     * JUnit creates a new empty directory for each test, so stores never see each other's
     * sessions.
     */
    @TempDir
    Path dir;

    @Test
    void savedSessionLoadsBackFromAFreshStore() {
        AgentSession session = AgentSession.start("coder", "/p")
                .addUserMessage("fix the parser")
                .addToolCall("fileRead", Map.of("path", "Parser.java"))
                .addTag("bugfix");
        session.success();
        // A separate store instance saves the session, and another loads it, so the data must come
        // from disk rather than memory.
        SessionStore.file(dir.toString()).save(session);

        AgentSession loaded = SessionStore.file(dir.toString()).load(session.getId()).orElseThrow();
        assertEquals("coder", loaded.getAgentName());
        assertEquals(session.getTurns(), loaded.getTurns());
        assertEquals(SessionOutcome.SUCCESS, loaded.getOutcome());
        assertEquals(session.getTags(), loaded.getTags());
    }

    @Test
    void findersFilterByEachField() {
        SessionStore store = SessionStore.file(dir.toString());
        AgentSession a = AgentSession.start("coder", "/shop").addTag("ui");
        a.success();
        AgentSession b = AgentSession.start("tester", "/bank").addTag("db");
        b.fail("broken");
        store.save(a);
        store.save(b);
        // "today" is taken as the UTC date of the start time, and findByDate must use the same
        // day, since both sessions are found by it.
        LocalDate today = a.getStartTime().atZone(ZoneOffset.UTC).toLocalDate();

        assertEquals(List.of(a.getId()), ids(store.findByAgent("coder")));
        assertEquals(List.of(b.getId()), ids(store.findByProject("/bank")));
        assertEquals(List.of(a.getId()), ids(store.findByTag("ui")));
        assertEquals(List.of(b.getId()), ids(store.findByOutcome(SessionOutcome.FAILED)));
        assertEquals(2, store.findByDate(today).size());
        // A range that starts the day after today matches nothing.
        assertEquals(0, store.findByDateRange(today.plusDays(1), today.plusDays(2)).size());
        assertEquals(1, store.findRecent(1).size());
        // The first delete reports true, and a repeat reports false because the session is already
        // gone.
        assertTrue(store.delete(a.getId()));
        assertFalse(store.delete(a.getId()));
        assertEquals(1, store.count());
        store.clear();
        assertEquals(0, store.count());
    }

    @Test
    void expiredSessionsAreEvictedAtStart() {
        Instant old = Instant.now().minus(40, ChronoUnit.DAYS);
        // restore sets the start and last-activity times to 40 days ago, beyond a 30-day limit.
        AgentSession stale = AgentSession.restore("old", "coder", old, old, null, List.of(), Map.of(),
                List.of(), SessionOutcome.SUCCESS);
        SessionStore.file(dir.toString()).save(stale);
        SessionStore.file(dir.toString()).save(AgentSession.start("coder", null));

        // With 30 as the retention argument, opening the store evicts the 40-day-old session and
        // keeps the new one.
        FileSessionStore store = new FileSessionStore(dir.toString(), 30);
        assertEquals(1, store.count());
        assertTrue(store.load("old").isEmpty());
    }

    @Test
    void corruptSessionFileIsMovedAside() throws IOException {
        SessionStore store = SessionStore.file(dir.toString());
        AgentSession session = AgentSession.start("coder", null);
        store.save(session);
        Path file;
        try (Stream<Path> files = Files.walk(dir)) {
            // Session files are found by their "session-" prefix anywhere under the directory.
            file = files.filter(p -> p.getFileName().toString().startsWith("session-")).findFirst().orElseThrow();
        }
        // Overwriting the file with invalid JSON makes the session unreadable.
        Files.writeString(file, "{not json");

        // Loading the unreadable session returns empty instead of throwing. The file is renamed
        // with ".corrupt-" in its name in the same folder and no longer counts as a session.
        assertTrue(store.load(session.getId()).isEmpty());
        assertFalse(Files.exists(file));
        try (Stream<Path> files = Files.list(file.getParent())) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().contains(".corrupt-")));
        }
        assertEquals(0, store.count());
    }

    private static List<String> ids(List<AgentSession> sessions) {
        return sessions.stream().map(AgentSession::getId).toList();
    }
}
