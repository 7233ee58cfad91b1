/*
 * Searches two saved sessions through the searchable file store in each text mode, then checks
 * similarity lookup, tool-usage lookup and aggregate statistics. The two sessions share agent,
 * project and tag but differ in message text, tool use and outcome, so every assertion shows what
 * a mode matches.
 */
package com.zalsavan.session;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SearchableFileSessionStoreTest {

    @TempDir
    Path dir;

    private SearchableSessionStore store;
    private AgentSession parser;
    private AgentSession login;

    /**
     * A new store and both sessions are saved before each test.
     */
    @BeforeEach
    void setUp() {
        store = SearchableSessionStore.file(dir.toString());
        // This session has a user message and a grep tool call and ends in success.
        parser = AgentSession.start("coder", "/shop")
                .addUserMessage("Fix the JSON parser crash")
                .addToolCall("grep", Map.of("q", "parse"))
                .addTag("bugfix");
        parser.success();
        // This session has a user message and an assistant reply and ends in failure.
        login = AgentSession.start("coder", "/shop")
                .addUserMessage("Fix the login page")
                .addAssistantMessage("Order 66 was shipped")
                .addTag("bugfix");
        login.fail("no");
        store.save(parser);
        store.save(login);
    }

    @Test
    void searchModesFindTheMatchingSessions() {
        // The default search ignores case, so "json" finds "JSON".
        assertEquals(List.of(parser.getId()), ids(store.search("json")));
        // By default, any one word is enough, so "parser" and "login" each match one session.
        assertEquals(2, store.search("parser login").size());
        // ALL needs both "fix" and "crash", and only the parser session has both.
        assertEquals(List.of(parser.getId()), ids(store.search(SessionQuery.builder()
                .text("fix crash").searchMode(SessionQuery.SearchMode.ALL).build())));
        // A case-sensitive "json" misses "JSON".
        assertEquals(List.of(), ids(store.search(SessionQuery.builder()
                .text("json").caseSensitive(true).build())));
        // An invalid regular expression raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> store.search(SessionQuery.builder()
                .text("(").searchMode(SessionQuery.SearchMode.REGEX).build()));
    }

    @Test
    void emptyWordsDoNotMatchEverySession() {
        // Splitting on spaces leaves empty words at a leading space or a double space, and these
        // must not match everything, or both sessions would come back.
        assertEquals(List.of(parser.getId()), ids(store.search(" parser")));
        assertEquals(List.of(parser.getId()), ids(store.search("parser  crash")));
    }

    @Test
    void caseInsensitiveRegexKeepsItsClasses() {
        // Lower-casing this pattern would turn \S into \s, a different class. The match against
        // the five-word "Fix the JSON parser crash" shows that case is ignored without rewriting
        // the pattern.
        SessionQuery fiveWords = SessionQuery.builder()
                .text("^\\S+ \\S+ \\S+ \\S+ \\S+$").searchMode(SessionQuery.SearchMode.REGEX).build();
        assertEquals(List.of(parser.getId()), ids(store.search(fiveWords)));
    }

    @Test
    void similarToolUsageAndStats() {
        // The session itself is left out, and the other session, which shares agent, project and
        // tag, is listed as similar.
        List<SessionSearchResult> similar = store.findSimilar(parser.getId(), 5);
        assertEquals(List.of(login.getId()), similar.stream().map(r -> r.session().getId()).toList());
        assertEquals(List.of(parser.getId()),
                store.findByToolUsage("grep").stream().map(AgentSession::getId).toList());

        SearchableSessionStore.SessionStats stats = store.getStats();
        assertEquals(2, stats.totalSessions());
        assertEquals(1, stats.successfulSessions());
        assertEquals(1, stats.failedSessions());
        // Each session has two turns, and a tool call counts as a turn, so the total is 4.
        assertEquals(4, stats.totalTurns());
        assertTrue(stats.topTags().contains("bugfix"));
    }

    private static List<String> ids(List<SessionSearchResult> results) {
        return results.stream().map(r -> r.session().getId()).toList();
    }
}
