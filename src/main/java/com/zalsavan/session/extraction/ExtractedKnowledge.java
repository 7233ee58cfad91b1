package com.zalsavan.session.extraction;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Extracted knowledge from a session.
 *
 * @param id Unique identifier (auto-generated if null)
 * @param type Type of knowledge (required)
 * @param sessionId Source session ID (optional)
 * @param problem Original problem description (optional)
 * @param content Main knowledge content (required)
 * @param summary Brief summary (optional, auto-generated if null)
 * @param codeSnippets Relevant code snippets
 * @param relatedFiles Related file paths
 * @param tags Tags for categorization
 * @param confidence Confidence score (0.0-1.0, default 0.5)
 * @param extractedAt Extraction timestamp (default: now)
 * @param metadata Additional metadata
 */
public record ExtractedKnowledge(
        @JsonProperty("id")
        String id,

        @JsonProperty("type")
        ExtractionType type,

        @JsonProperty("sessionId")
        String sessionId,

        @JsonProperty("problem")
        String problem,

        @JsonProperty("content")
        String content,

        @JsonProperty("summary")
        String summary,

        @JsonProperty("codeSnippets")
        List<String> codeSnippets,

        @JsonProperty("relatedFiles")
        List<String> relatedFiles,

        @JsonProperty("tags")
        List<String> tags,

        @JsonProperty("confidence")
        double confidence,

        @JsonProperty("extractedAt")
        Instant extractedAt,

        @JsonProperty("metadata")
        Map<String, Object> metadata
) {

        /**
         * Create a new Builder with type set to SOLUTION.
         */
        public static Builder solution() {
                return new Builder()
                                .type(ExtractionType.SOLUTION);
        }

        /**
         * Create a new Builder with type set to PATTERN.
         */
        public static Builder pattern() {
                return new Builder()
                                .type(ExtractionType.PATTERN);
        }

        /**
         * Create a new Builder with type set to DECISION.
         */
        public static Builder decision() {
                return new Builder()
                                .type(ExtractionType.DECISION);
        }

        /**
         * Create a new Builder with type set to LEARNING.
         */
        public static Builder learning() {
                return new Builder()
                                .type(ExtractionType.LEARNING);
        }

        /**
         * Create a new Builder with type set to ANTIPATTERN.
         */
        public static Builder antipattern() {
                return new Builder()
                                .type(ExtractionType.ANTIPATTERN);
        }

        /**
         * Create a new Builder with no type set.
         */
        public static Builder builder() {
                return new Builder();
        }

        /**
         * Builder class.
         */
        public static class Builder {
                /**
                 * Defaults used when a setter is never called: empty immutable lists and map,
                 * confidence 0.5. id and extractedAt stay null here and are filled in by build().
                 */
                private String id;
                private ExtractionType type;
                private String sessionId;
                private String problem;
                private String content;
                private String summary;
                private List<String> codeSnippets = List.of();
                private List<String> relatedFiles = List.of();
                private List<String> tags = List.of();
                private double confidence = 0.5;
                private Instant extractedAt;
                private Map<String, Object> metadata = Map.of();

                public Builder id(String id) {
                        this.id = id;
                        return this;
                }

                public Builder type(ExtractionType type) {
                        this.type = type;
                        return this;
                }

                public Builder sessionId(String sessionId) {
                        this.sessionId = sessionId;
                        return this;
                }

                public Builder problem(String problem) {
                        this.problem = problem;
                        return this;
                }

                public Builder content(String content) {
                        this.content = content;
                        return this;
                }

                public Builder summary(String summary) {
                        this.summary = summary;
                        return this;
                }

                public Builder codeSnippets(List<String> codeSnippets) {
                        // Copies the list so later changes to the caller's list do not reach the
                        // record. null becomes an empty list, and List.copyOf throws on null
                        // elements.
                        this.codeSnippets = codeSnippets != null ? List.copyOf(codeSnippets) : List.of();
                        return this;
                }

                public Builder relatedFiles(List<String> relatedFiles) {
                        this.relatedFiles = relatedFiles != null ? List.copyOf(relatedFiles) : List.of();
                        return this;
                }

                public Builder tags(List<String> tags) {
                        this.tags = tags != null ? List.copyOf(tags) : List.of();
                        return this;
                }

                public Builder tags(String... tags) {
                        // Unlike the List overload, null is not turned into an empty list. List.of
                        // throws on a null array or a null element.
                        this.tags = List.of(tags);
                        return this;
                }

                public Builder confidence(double confidence) {
                        // Clamps to [0.0, 1.0], so 1.7 is stored as 1.0 and -0.2 as 0.0.
                        this.confidence = Math.max(0.0, Math.min(1.0, confidence));
                        return this;
                }

                public Builder extractedAt(Instant extractedAt) {
                        this.extractedAt = extractedAt;
                        return this;
                }

                public Builder metadata(Map<String, Object> metadata) {
                        // Copies the map, turning null into an empty map. Map.copyOf throws on
                        // null keys or values.
                        this.metadata = metadata != null ? Map.copyOf(metadata) : Map.of();
                        return this;
                }

                /**
                 * Build the ExtractedKnowledge instance.
                 * 
                 * @return Configured ExtractedKnowledge instance
                 * @throws IllegalStateException if required fields are missing
                 */
                public ExtractedKnowledge build() {
                        // type is checked before content, so a builder missing both reports "type
                        // is required".
                        if (type == null) {
                                throw new IllegalStateException("type is required");
                        }
                        if (content == null || content.isBlank()) {
                                throw new IllegalStateException("content is required");
                        }

                        // Defaults are applied here and only here. The record constructor checks
                        // nothing, so instances created without the builder (for example by
                        // Jackson) keep null ids, timestamps and unclamped confidence. Each
                        // build() without an explicit id gets a fresh UUID.
                        return new ExtractedKnowledge(
                                        id != null ? id : UUID.randomUUID().toString(),
                                        type,
                                        sessionId,
                                        problem,
                                        content,
                                        summary != null ? summary : createSummary(content),
                                        codeSnippets,
                                        relatedFiles,
                                        tags,
                                        confidence,
                                        extractedAt != null ? extractedAt : Instant.now(),
                                        metadata);
                }

                /**
                 * The summary is never longer than 100 characters. A 150-character content gives
                 * its first 97 characters plus "...", exactly 100. Content of 100 characters or
                 * fewer is returned unchanged.
                 */
                private String createSummary(String content) {
                        if (content.length() <= 100) {
                                return content;
                        }
                        return content.substring(0, 97) + "...";
                }
        }

        /**
         * Check if the knowledge has high confidence.
         * 
         * @param threshold Confidence threshold (e.g., 0.7 for 70%)
         * @return true if confidence >= threshold
         */
        @JsonIgnore
        public boolean isHighConfidence(double threshold) {
                // The comparison is inclusive: confidence 0.8 counts as high against threshold
                // 0.8.
                return confidence >= threshold;
        }

        /**
         * Check if the knowledge has high confidence using default threshold of 0.8.
         * 
         * @return true if confidence >= 0.8
         */
        @JsonIgnore
        public boolean isHighConfidence() {
                // @JsonIgnore stops this no-argument "is" method from being written as an extra
                // highConfidence property.
                return isHighConfidence(0.8);
        }

        /**
         * Check if the knowledge has code snippets.
         * 
         * @return true if code snippets are present
         */
        @JsonIgnore
        public boolean hasCodeSnippets() {
                // Null is checked because records created outside the builder may carry null
                // lists.
                return codeSnippets != null && !codeSnippets.isEmpty();
        }

        /**
         * Check if the knowledge has related files.
         * 
         * @return true if related files are present
         */
        @JsonIgnore
        public boolean hasRelatedFiles() {
                return relatedFiles != null && !relatedFiles.isEmpty();
        }
}
