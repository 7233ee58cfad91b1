package com.zalsavan.prompt;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named prompt with {@code {{variable}}} placeholders.
 */
public interface PromptTemplate {

    String getName();

    /**
     * The template's metadata, never null.
     */
    PromptSpec getSpec();

    String getContent();

    /**
     * The placeholder names found in the content.
     */
    Set<String> getVariables();

    /**
     * Fill the placeholders with the given values.
     *
     * @throws PromptException if a required variable is missing
     */
    String render(Map<String, Object> variables);

    /**
     * Check that every required variable of the spec is given.
     *
     * @throws PromptException naming each missing variable
     */
    default void validateVariables(Map<String, Object> variables) {
        List<String> missing = getSpec().requiredVariables().stream()
                .filter(name -> variables == null || !variables.containsKey(name))
                .sorted()
                .toList();
        if (!missing.isEmpty()) {
            throw new PromptException("Missing required variables for template '" + getName() + "': " + missing);
        }
    }
}
