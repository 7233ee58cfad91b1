package com.zalsavan.prompt;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A simple implementation of PromptTemplate with variable substitution.
 *
 * <p>Supports {@code {{variable}}} syntax for variable substitution:
 * <pre>{@code
 * SimplePromptTemplate template = SimplePromptTemplate.of("greeting",
 *     "Hello, {{name}}! Welcome to {{place}}.");
 *
 * String result = template.render(Map.of(
 *     "name", "Alice",
 *     "place", "Example Place"
 * ));
 * // Result: "Hello, Alice! Welcome to Example Place."
 * }</pre>
 */
public class SimplePromptTemplate implements PromptTemplate {

    /**
     * One engine instance is shared by all templates.
     */
    private static final TemplateEngine ENGINE = new SimpleTemplateEngine();

    private final String name;
    private final String content;
    private final PromptSpec metadata;
    private final Set<String> variables;

    /**
     * name and content must be non-null. metadata falls back to PromptSpec.defaults(), so getSpec
     * never returns null. Variables are extracted once here.
     */
    private SimplePromptTemplate(String name, String content, PromptSpec metadata) {
        this.name = Objects.requireNonNull(name, "Template name is required");
        this.content = Objects.requireNonNull(content, "Template content is required");
        this.metadata = metadata != null ? metadata : PromptSpec.defaults();
        this.variables = ENGINE.extractVariables(content);
    }

    /**
     * Creates a simple prompt template.
     *
     * @param name    the template name
     * @param content the template content with {{variables}}
     * @return a new prompt template
     */
    public static SimplePromptTemplate of(String name, String content) {
        return new SimplePromptTemplate(name, content, null);
    }

    /**
     * Creates a builder for a prompt template.
     *
     * @param name the template name
     * @return a new builder
     */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String render(Map<String, Object> variables) {
        // Validate required variables
        if (metadata.requiredVariables() != null && !metadata.requiredVariables().isEmpty()) {
            validateVariables(variables);
        }

        return ENGINE.render(content, variables);
    }

    public Set<String> getVariables() {
        return variables;
    }

    @Override
    public PromptSpec getSpec() {
        return metadata;
    }

    @Override
    public String toString() {
        return "SimplePromptTemplate{name='" + name + "', variables=" + variables + "}";
    }

    /**
     * Builder for SimplePromptTemplate.
     */
    public static class Builder {
        private final String name;
        private String content;
        private PromptSpec metadata;

        private Builder(String name) {
            this.name = name;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder metadata(PromptSpec metadata) {
            this.metadata = metadata;
            return this;
        }

        /**
         * Nothing is checked until build, which throws if name or content was never set.
         */
        public SimplePromptTemplate build() {
            return new SimplePromptTemplate(name, content, metadata);
        }
    }
}
