package com.zalsavan.prompt;

import java.util.Set;

/**
 * Descriptive metadata of a prompt template, as written in its front matter.
 *
 * @param version           template version, may be null
 * @param description       what the template is for, may be null
 * @param author            who wrote it, may be null
 * @param requiredVariables variables that rendering must be given, never null
 * @param tags              tags for lookup, never null
 */
public record PromptSpec(
        String version,
        String description,
        String author,
        Set<String> requiredVariables,
        Set<String> tags
) {

    public PromptSpec {
        requiredVariables = requiredVariables != null ? Set.copyOf(requiredVariables) : Set.of();
        tags = tags != null ? Set.copyOf(tags) : Set.of();
    }

    /**
     * A spec with nothing set.
     */
    public static PromptSpec defaults() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    /**
     * Builder for PromptSpec.
     */
    public static final class Builder {
        private String version;
        private String description;
        private String author;
        private Set<String> requiredVariables;
        private Set<String> tags;

        private Builder() {}

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder author(String author) {
            this.author = author;
            return this;
        }

        public Builder requiredVariables(Set<String> requiredVariables) {
            this.requiredVariables = requiredVariables;
            return this;
        }

        public Builder tags(Set<String> tags) {
            this.tags = tags;
            return this;
        }

        public PromptSpec build() {
            return new PromptSpec(version, description, author, requiredVariables, tags);
        }
    }
}
