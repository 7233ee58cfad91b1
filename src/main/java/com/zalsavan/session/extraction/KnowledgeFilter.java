/*
 * Describes criteria for selecting ExtractedKnowledge and tests single items against them.
 * Instances come from the Builder, which clamps numeric settings and copies its sets when
 * building; the static factories are shortcuts that each set one criterion. matches checks type,
 * confidence, tags, session id and extraction time in that order and returns false at the first
 * test that fails.
 */
package com.zalsavan.session.extraction;

import java.time.Instant;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public record KnowledgeFilter(
    Set<ExtractionType> types,
    double minConfidence,
    Set<String> tags,
    boolean matchAnyTag,
    String projectPath,
    String sessionId,
    Instant after,
    Instant before,
    int limit
) {
    /**
     * Limit a filter gets when the builder's limit is never set.
     */
    public static final int DEFAULT_LIMIT = 100;

    public static KnowledgeFilter all() {
        return builder().build();
    }

    public static KnowledgeFilter ofTypes(ExtractionType... types) {
        return builder().types(types).build();
    }

    public static KnowledgeFilter withMinConfidence(double minConfidence) {
        return builder().minConfidence(minConfidence).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean matches(ExtractedKnowledge knowledge) {
        // An empty type set means no type restriction, so every type passes.
        if (!types.isEmpty() && !types.contains(knowledge.type())) {
            return false;
        }

        // The bound is inclusive: with a minimum of 0.5, an item at exactly 0.5 passes.
        if (knowledge.confidence() < minConfidence) {
            return false;
        }

        if (!tags.isEmpty()) {
            // The item's tags are copied into a HashSet so each contains check below is a hash
            // lookup rather than a list scan.
            Set<String> knowledgeTags = new HashSet<>(knowledge.tags());
            // Example: filter tags {a, b} and item tags [a] pass in any-tag mode but fail in
            // all-tags mode, which needs both a and b.
            if (matchAnyTag) {
                boolean hasMatch = tags.stream().anyMatch(knowledgeTags::contains);
                if (!hasMatch) {
                    return false;
                }
            } else {
                if (!knowledgeTags.containsAll(tags)) {
                    return false;
                }
            }
        }

        // A null sessionId turns this check off; otherwise the match must be exact.
        if (sessionId != null && !sessionId.equals(knowledge.sessionId())) {
            return false;
        }

        // Both time bounds are inclusive because isBefore and isAfter are strict, so an item
        // extracted exactly at after or at before still passes.
        if (after != null && knowledge.extractedAt().isBefore(after)) {
            return false;
        }

        if (before != null && knowledge.extractedAt().isAfter(before)) {
            return false;
        }

        return true;
    }

    public boolean hasTypeFilter() {
        return !types.isEmpty();
    }

    public boolean hasTagFilter() {
        return !tags.isEmpty();
    }

    public boolean hasTimeFilter() {
        return after != null || before != null;
    }

    public static class Builder {
        /**
         * Defaults: no type restriction, minimum confidence 0, no tags, all-tags mode, no session
         * or time bounds, and a limit of 100.
         */
        private Set<ExtractionType> types = EnumSet.noneOf(ExtractionType.class);
        private double minConfidence = 0;
        private Set<String> tags = new HashSet<>();
        private boolean matchAnyTag = false;
        private String projectPath;
        private String sessionId;
        private Instant after;
        private Instant before;
        private int limit = DEFAULT_LIMIT;

        public Builder types(ExtractionType... types) {
            // Calling with no arguments clears the type restriction instead of rejecting every
            // type.
            this.types = types.length > 0
                ? EnumSet.copyOf(Set.of(types))
                : EnumSet.noneOf(ExtractionType.class);
            return this;
        }

        public Builder types(Set<ExtractionType> types) {
            // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so null
            // and empty input take the noneOf branch instead.
            this.types = types != null && !types.isEmpty()
                ? EnumSet.copyOf(types)
                : EnumSet.noneOf(ExtractionType.class);
            return this;
        }

        public Builder minConfidence(double minConfidence) {
            // Clamped to [0, 1]: 1.7 becomes 1.0 and -0.2 becomes 0.0.
            this.minConfidence = Math.max(0.0, Math.min(1.0, minConfidence));
            return this;
        }

        public Builder tags(String... tags) {
            // Replaces any tags set earlier rather than adding to them.
            this.tags = new HashSet<>(Set.of(tags));
            return this;
        }

        public Builder tags(Set<String> tags) {
            // Null is treated as no tags, which disables tag filtering.
            this.tags = tags != null ? new HashSet<>(tags) : new HashSet<>();
            return this;
        }

        public Builder matchAnyTag(boolean matchAny) {
            this.matchAnyTag = matchAny;
            return this;
        }

        public Builder project(String projectPath) {
            this.projectPath = projectPath;
            return this;
        }

        public Builder session(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder after(Instant after) {
            this.after = after;
            return this;
        }

        public Builder before(Instant before) {
            this.before = before;
            return this;
        }

        public Builder limit(int limit) {
            // Never below 1: limit(0) and limit(-5) both store 1.
            this.limit = Math.max(1, limit);
            return this;
        }

        public KnowledgeFilter build() {
            // The type and tag sets are copied here, so calling the builder again afterward does
            // not change filters it has already built.
            return new KnowledgeFilter(
                types.isEmpty() ? EnumSet.noneOf(ExtractionType.class) : EnumSet.copyOf(types),
                minConfidence,
                Set.copyOf(tags),
                matchAnyTag,
                projectPath,
                sessionId,
                after,
                before,
                limit
            );
        }
    }
}
