/*
 * Implements the JSON output format with one Jackson mapper that also handles java.time values. It
 * tells an LLM which fields to write, reads the reply back into a type, and writes objects out,
 * raising IllegalArgumentException when reading or writing fails.
 */
package com.zalsavan.output;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * JSON through Jackson.
 */
final class JsonOutputSerializer implements OutputSerializer {

    private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

    @Override
    public String getFormatInstructions(Class<?> type) {
        if (Map.class.isAssignableFrom(type)) {
            return "Respond with only a JSON object, no other text.";
        }
        // The field list comes from Jackson's own introspection of the type's serializable
        // properties, so the names match what the mapper writes.
        String fields = mapper.getSerializationConfig().introspect(mapper.constructType(type))
                .findProperties().stream()
                .map(BeanPropertyDefinition::getName)
                .collect(Collectors.joining(", "));
        return "Respond with only a JSON object with the fields: " + fields + ". No other text.";
    }

    @Override
    public <T> T deserialize(String text, Class<T> type) {
        String json = text.strip();
        // A Markdown fence: drop the opening line and everything from the closing fence.
        if (json.startsWith("```")) {
            int start = json.indexOf('\n') + 1;
            int end = json.lastIndexOf("```");
            // For "```json\n{...}\n```", start lands after the first newline and end on the
            // closing fence, leaving the object. Without a closing fence, lastIndexOf finds the
            // opening one at 0, so everything after the first line is kept.
            json = end > start ? json.substring(start, end) : json.substring(start);
        }
        try {
            return mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid JSON for " + type.getSimpleName() + ": "
                    + e.getOriginalMessage(), e);
        }
    }

    @Override
    public String serialize(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write JSON: " + e.getOriginalMessage(), e);
        }
    }
}
