package com.zalsavan.session;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Query parameters for filtering and searching sessions.
 */
public record SessionQuery(
    /** Text to search for (searches turn content) */
    String text,

    /** Filter by agent name */
    String agentName,

    /** Filter by project path */
    String projectPath,

    /** Filter by tags (ALL must match) */
    List<String> tags,

    /** Filter by outcome */
    SessionOutcome outcome,

    /** Filter by date range - start */
    LocalDate startDate,

    /** Filter by date range - end */
    LocalDate endDate,

    /** Maximum results */
    int limit,

    /** Offset for pagination */
    int offset,

    /** Case sensitive text search */
    boolean caseSensitive,

    /** Search mode */
    SearchMode searchMode
) {

    /**
     * Search mode for text queries.
     */
    public enum SearchMode {
        /** Match any word */
        ANY,
        /** Match all words */
        ALL,
        /** Exact phrase match */
        EXACT,
        /** Regex pattern */
        REGEX
    }

    // Default values
    public static final int DEFAULT_LIMIT = 50;

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create a simple text query.
     */
    public static SessionQuery text(String text) {
        return builder().text(text).build();
    }

    /**
     * Create a query for recent sessions.
     */
    public static SessionQuery recent(int limit) {
        return builder().limit(limit).build();
    }

    /**
     * Check if this query has a text filter.
     */
    public boolean hasTextFilter() {
        // Blank text counts as no text filter, so search returns filtered sessions unscored.
        return text != null && !text.isBlank();
    }

    /**
     * Check if this query has any filters.
     */
    public boolean hasFilters() {
        return hasTextFilter() ||
               agentName != null ||
               projectPath != null ||
               (tags != null && !tags.isEmpty()) ||
               outcome != null ||
               startDate != null ||
               endDate != null;
    }

    /**
     * Builder for SessionQuery.
     */
    public static class Builder {
        private String text;
        private String agentName;
        private String projectPath;
        /**
         * Starts empty rather than null. build() copies it with List.copyOf, so the record's list
         * is immutable and later builder calls do not change it.
         */
        private List<String> tags = new ArrayList<>();
        private SessionOutcome outcome;
        private LocalDate startDate;
        private LocalDate endDate;
        private int limit = DEFAULT_LIMIT;
        private int offset = 0;
        private boolean caseSensitive = false;
        private SearchMode searchMode = SearchMode.ANY;

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder agent(String agentName) {
            this.agentName = agentName;
            return this;
        }

        public Builder project(String projectPath) {
            this.projectPath = projectPath;
            return this;
        }

        public Builder tags(String... tags) {
            // List.of rejects a null array or null elements immediately, whereas a null passed to
            // tag() only fails when build() copies the list.
            this.tags.addAll(List.of(tags));
            return this;
        }

        public Builder tag(String tag) {
            this.tags.add(tag);
            return this;
        }

        public Builder outcome(SessionOutcome outcome) {
            this.outcome = outcome;
            return this;
        }

        public Builder dateRange(LocalDate start, LocalDate end) {
            this.startDate = start;
            this.endDate = end;
            return this;
        }

        public Builder from(LocalDate date) {
            this.startDate = date;
            return this;
        }

        public Builder to(LocalDate date) {
            this.endDate = date;
            return this;
        }

        public Builder lastDays(int days) {
            // "Today" comes from the system default zone, while the store compares session dates
            // in UTC. For example, lastDays(7) spans 8 calendar days, both ends inclusive.
            this.startDate = LocalDate.now().minusDays(days);
            this.endDate = LocalDate.now();
            return this;
        }

        public Builder limit(int limit) {
            // Clamped to at least 1, so recent(0) returns one session.
            this.limit = Math.max(1, limit);
            return this;
        }

        public Builder offset(int offset) {
            // Clamped to at least 0. This clamping exists only in the builder; the record
            // constructor accepts any value.
            this.offset = Math.max(0, offset);
            return this;
        }

        public Builder caseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
            return this;
        }

        public Builder searchMode(SearchMode mode) {
            this.searchMode = mode;
            return this;
        }

        public SessionQuery build() {
            // The record is built with copied tags, so a builder can be reused without affecting
            // queries it already built.
            return new SessionQuery(
                text, agentName, projectPath, List.copyOf(tags),
                outcome, startDate, endDate, limit, offset,
                caseSensitive, searchMode
            );
        }
    }
}
