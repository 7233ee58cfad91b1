package com.zalsavan.session;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

/**
 * Storage interface for agent sessions.
 *
 * <p>Provides persistence and retrieval of sessions with support
 * for queries by date, agent, tags, and outcomes.
 */
public interface SessionStore {

    // === Factory Methods ===

    /**
     * Create a file-based session store.
     *
     * @param basePath directory for session files
     * @return SessionStore instance
     */
    static SessionStore file(String basePath) {
        // Returns a store without search support. Use SearchableSessionStore.file for text search,
        // similarity and statistics.
        return new FileSessionStore(basePath);
    }

    // === Core Operations ===

    /**
     * Save or update a session.
     *
     * @param session session to save
     */
    void save(AgentSession session);

    /**
     * Load a session by ID.
     *
     * @param sessionId session identifier
     * @return session if found
     */
    Optional<AgentSession> load(String sessionId);

    /**
     * Delete a session.
     *
     * @param sessionId session identifier
     * @return true if deleted, false if not found
     */
    boolean delete(String sessionId);

    /**
     * List all session IDs.
     *
     * @return session IDs
     */
    List<String> listSessionIds();

    // === Queries ===

    /**
     * Find sessions by date.
     *
     * @param date date to match
     * @return matching sessions
     */
    List<AgentSession> findByDate(LocalDate date);

    /**
     * Find sessions in a date range.
     *
     * @param start start date (inclusive)
     * @param end   end date (inclusive)
     * @return matching sessions
     */
    List<AgentSession> findByDateRange(LocalDate start, LocalDate end);

    /**
     * Find sessions by agent name.
     *
     * @param agentName agent name to match
     * @return matching sessions
     */
    List<AgentSession> findByAgent(String agentName);

    /**
     * Find sessions by project path.
     *
     * @param projectPath project path to match
     * @return matching sessions
     */
    List<AgentSession> findByProject(String projectPath);

    /**
     * Find sessions by tag.
     *
     * @param tag tag to match
     * @return matching sessions
     */
    List<AgentSession> findByTag(String tag);

    /**
     * Find sessions by outcome.
     *
     * @param outcome outcome to match
     * @return matching sessions
     */
    List<AgentSession> findByOutcome(SessionOutcome outcome);

    /**
     * Find recent sessions.
     *
     * @param limit maximum number to return
     * @return recent sessions
     */
    List<AgentSession> findRecent(int limit);

    // === Utilities ===

    /**
     * Count total sessions.
     *
     * @return session count
     */
    int count();

    /**
     * Check if a session exists.
     *
     * @param sessionId session identifier
     * @return true if exists
     */
    default boolean exists(String sessionId) {
        // Loads the whole session just to test presence. Implementations can override this with a
        // cheaper check, but the result must still agree with load.
        return load(sessionId).isPresent();
    }

    /**
     * Clear all sessions.
     */
    void clear();
}
