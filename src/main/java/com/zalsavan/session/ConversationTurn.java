/*
 * Holds one conversation message or tool event as a record with type, role, content and a
 * read-only metadata map. The Jackson-annotated canonical constructor supplies a random UUID and
 * the current time when id or timestamp is null, and it copies metadata. Turns from the factories
 * and turns read from JSON therefore follow the same rules. The factories fix each type and role
 * pairing. For tool turns they store the tool name under the toolName metadata key, which
 * getToolName reads back.
 */
package com.zalsavan.session;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * A single turn in an agent conversation.
 */
public record ConversationTurn(
        String id,
        Instant timestamp,
        TurnType type,
        String role,
        String content,
        Map<String, Object> metadata
) {

    /**
     * Jackson maps JSON fields to these parameters by name. Fields missing from the JSON arrive as
     * null and are defaulted below.
     */
    @JsonCreator
    public ConversationTurn(
            @JsonProperty("id") String id,
            @JsonProperty("timestamp") Instant timestamp,
            @JsonProperty("type") TurnType type,
            @JsonProperty("role") String role,
            @JsonProperty("content") String content,
            @JsonProperty("metadata") Map<String, Object> metadata
    ) {
        this.id = id != null ? id : UUID.randomUUID().toString();
        this.timestamp = timestamp != null ? timestamp : Instant.now();
        this.type = type;
        this.role = role;
        this.content = content;
        // Map.copyOf makes the stored map unmodifiable and detached from the caller's map. It
        // throws NullPointerException on null keys or values, so metadata with null entries cannot
        // be stored or loaded.
        this.metadata = metadata != null ? Map.copyOf(metadata) : Collections.emptyMap();
    }

    /**
     * Creates a turn.
     */
    public static ConversationTurn create(TurnType type, String role, String content) {
        return new ConversationTurn(
                UUID.randomUUID().toString(),
                Instant.now(),
                type,
                role,
                content,
                Collections.emptyMap()
        );
    }

    /**
     * Creates a turn with metadata.
     */
    public static ConversationTurn create(
            TurnType type, String role, String content, Map<String, Object> metadata) {
        return new ConversationTurn(
                UUID.randomUUID().toString(),
                Instant.now(),
                type,
                role,
                content,
                metadata
        );
    }

    /**
     * Creates a user message turn.
     */
    public static ConversationTurn user(String content) {
        return create(TurnType.USER_MESSAGE, "user", content);
    }

    /**
     * Creates an assistant message turn.
     */
    public static ConversationTurn assistant(String content) {
        return create(TurnType.ASSISTANT_MESSAGE, "assistant", content);
    }

    /**
     * Creates a system message turn.
     */
    public static ConversationTurn system(String content) {
        return create(TurnType.SYSTEM_MESSAGE, "system", content);
    }

    /**
     * Creates a tool call turn.
     */
    public static ConversationTurn toolCall(String toolName, Map<String, Object> arguments) {
        // Map.of rejects nulls, so a null toolName throws here. Null arguments are replaced with
        // an empty map before the constructor copies the outer map.
        return create(
                TurnType.TOOL_CALL,
                "assistant",
                "Calling " + toolName,
                Map.of("toolName", toolName, "arguments", arguments != null ? arguments : Map.of())
        );
    }

    /**
     * Creates a tool result turn.
     */
    public static ConversationTurn toolResult(String toolName, String result) {
        // The tool's output becomes the content and the role is "tool". A null toolName throws
        // from Map.of.
        return create(
                TurnType.TOOL_RESULT,
                "tool",
                result,
                Map.of("toolName", toolName)
        );
    }

    /**
     * Returns a metadata value.
     */
    public Object getMetadataValue(String key) {
        return metadata.get(key);
    }

    /**
     * Returns true if this turn has metadata for the given key.
     */
    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    /**
     * Returns the tool name if this is a tool-related turn.
     */
    @JsonIgnore
    public String getToolName() {
        // Returns null when no toolName entry exists, for example on plain messages. @JsonIgnore
        // keeps this derived value out of serialized JSON, since it only repeats metadata.
        Object toolName = metadata.get("toolName");
        return toolName != null ? toolName.toString() : null;
    }
}
