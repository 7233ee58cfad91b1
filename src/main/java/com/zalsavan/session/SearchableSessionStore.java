package com.zalsavan.session;

import java.util.List;

/**
 * Extended session store with search capabilities.
 *
 * <p>Provides full-text search, similarity matching, and advanced
 * querying beyond basic session storage.
 */
public interface SearchableSessionStore extends SessionStore {

    // === Factory Methods ===

    /**
     * Create a searchable file-based session store.
     *
     * @param basePath directory for session files
     * @return SearchableSessionStore instance
     */
    static SearchableSessionStore file(String basePath) {
        // Several search operations here load every stored session ID, so their cost grows with
        // the store size.
        return new SearchableFileSessionStore(basePath);
    }

    // === Search ===

    /**
     * Search sessions by text content.
     *
     * <p>Searches through the content of the session's turns.
     *
     * @param text text to search for
     * @return matching sessions with relevance scores
     */
    default List<SessionSearchResult> search(String text) {
        // Uses the builder defaults: ANY mode, case-insensitive, limit 50, offset 0. Blank text
        // means no text filter, so this returns the newest sessions, each with score 1.0.
        return search(SessionQuery.text(text));
    }

    /**
     * Search sessions using a query.
     *
     * @param query search criteria
     * @return matching sessions with relevance scores
     */
    List<SessionSearchResult> search(SessionQuery query);

    /**
     * Find similar sessions to a given session.
     *
     * @param sessionId source session ID
     * @param limit     maximum results
     * @return similar sessions
     */
    List<SessionSearchResult> findSimilar(String sessionId, int limit);

    /**
     * Find sessions that used a specific tool.
     *
     * @param toolName tool name
     * @return sessions using the tool
     */
    List<AgentSession> findByToolUsage(String toolName);

    // === Analytics ===

    /**
     * Get session statistics.
     *
     * @return aggregate statistics
     */
    SessionStats getStats();

    /**
     * Aggregate session statistics.
     *
     * @param totalSessions      total number of sessions
     * @param successfulSessions sessions with SUCCESS outcome
     * @param failedSessions     sessions with FAILED outcome
     * @param totalTurns         total turn count across all sessions
     * @param avgTurnsPerSession average turns per session
     * @param topAgents          most used agents (by session count)
     * @param topTags            most used tags
     */
    record SessionStats(
        int totalSessions,
        int successfulSessions,
        int failedSessions,
        long totalTurns,
        double avgTurnsPerSession,
        List<String> topAgents,
        List<String> topTags
    ) {}
}
