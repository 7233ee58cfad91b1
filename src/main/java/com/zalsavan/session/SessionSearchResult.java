package com.zalsavan.session;

import java.util.List;

/**
 * Search result containing a session and optional match information.
 */
public record SessionSearchResult(
    /** The matching session */
    AgentSession session,

    /** Relevance score (0.0 to 1.0) */
    double score,

    /** Matching turns (if search was text-based) */
    List<MatchedTurn> matchedTurns,

    /** Matched text snippets with highlights */
    List<String> highlights
) {

    /**
     * Create a simple result with just the session.
     */
    public static SessionSearchResult of(AgentSession session) {
        // Unranked results, such as filter-only searches, get the full score of 1.0.
        return new SessionSearchResult(session, 1.0, List.of(), List.of());
    }

    /**
     * Create a result with a score.
     */
    public static SessionSearchResult of(AgentSession session, double score) {
        return new SessionSearchResult(session, score, List.of(), List.of());
    }

    /**
     * Create a result with matched turns.
     */
    public static SessionSearchResult withMatches(
            AgentSession session,
            double score,
            List<MatchedTurn> matchedTurns) {
        // Highlights are in the same order as matchedTurns, one per turn.
        List<String> highlights = matchedTurns.stream()
            .map(MatchedTurn::highlight)
            .toList();
        return new SessionSearchResult(session, score, matchedTurns, highlights);
    }

    /**
     * Check if this result has text matches.
     */
    public boolean hasMatches() {
        // Checks for null because the record constructor does not forbid a null list.
        return matchedTurns != null && !matchedTurns.isEmpty();
    }

    /**
     * Get the session ID.
     */
    public String getSessionId() {
        return session.getId();
    }

    /**
     * Get the first user message as summary.
     */
    public String getFirstUserMessage() {
        return session.getFirstUserMessage();
    }

    /**
     * A turn that matched the search.
     */
    public record MatchedTurn(
        /** Index of the turn in the session */
        int turnIndex,

        /** The matching turn */
        ConversationTurn turn,

        /** Highlighted text snippet */
        String highlight,

        /** Start and end positions of matches */
        List<MatchPosition> positions
    ) {
        /**
         * Create a matched turn without position info.
         */
        public static MatchedTurn of(int index, ConversationTurn turn, String highlight) {
            // Positions are left empty, so callers get only the highlight snippet, not match
            // offsets.
            return new MatchedTurn(index, turn, highlight, List.of());
        }
    }

    /**
     * Position of a match within text.
     */
    public record MatchPosition(int start, int end) {}
}
