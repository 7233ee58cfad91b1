package com.zalsavan.session.replay;

import com.zalsavan.session.ConversationTurn;
import com.zalsavan.session.TurnType;

import java.time.Duration;
import java.util.Objects;

/**
 * A single step in a session replay.
 *
 * <p>Contains the turn data, computed description, and metadata
 * for replaying session events.</p>
 *
 * @param index       step index (0-based)
 * @param turn        the conversation turn
 * @param description auto-generated description of the step
 * @param elapsedTime time elapsed since session start
 * @param isFirst     whether this is the first step
 * @param isLast      whether this is the last step
 */
public record ReplayStep(
    int index,
    ConversationTurn turn,
    String description,
    Duration elapsedTime,
    boolean isFirst,
    boolean isLast
) {
    /**
     * Only the turn is checked, because every delegating accessor below dereferences it.
     */
    public ReplayStep {
        Objects.requireNonNull(turn, "turn is required");
    }

    /**
     * Creates a replay step from a turn.
     */
    public static ReplayStep of(int index, ConversationTurn turn, Duration elapsedTime, int totalSteps) {
        // First and last flags come from the index alone. With totalSteps 5, index 0 is first and
        // index 4 is last. With totalSteps 1, one step is both.
        return new ReplayStep(
            index,
            turn,
            generateDescription(turn),
            elapsedTime,
            index == 0,
            index == totalSteps - 1
        );
    }

    /**
     * Returns the turn type.
     */
    public TurnType type() {
        return turn.type();
    }

    /**
     * Returns the turn content.
     */
    public String content() {
        return turn.content();
    }

    /**
     * Returns truncated content for display.
     */
    public String contentPreview(int maxLength) {
        // A null content is returned as-is rather than truncated.
        String content = turn.content();
        if (content != null && content.length() > maxLength) {
            // maxLength must be at least 3 so the "..." fits. With 20, a longer content keeps 17
            // characters plus "...", exactly 20 in all.
            return content.substring(0, maxLength - 3) + "...";
        }
        return content;
    }

    /**
     * Returns true if this is a user message.
     */
    public boolean isUserMessage() {
        return turn.type() == TurnType.USER_MESSAGE;
    }

    /**
     * Returns true if this is an assistant message.
     */
    public boolean isAssistantMessage() {
        return turn.type() == TurnType.ASSISTANT_MESSAGE;
    }

    /**
     * Returns true if this is a tool call.
     */
    public boolean isToolCall() {
        return turn.type() == TurnType.TOOL_CALL;
    }

    /**
     * Returns true if this is a tool result.
     */
    public boolean isToolResult() {
        return turn.type() == TurnType.TOOL_RESULT;
    }

    /**
     * Returns the tool name if this is a tool-related step.
     */
    public String getToolName() {
        return turn.getToolName();
    }

    // --- Description generation ---

    private static String generateDescription(ConversationTurn turn) {
        // There is no default branch, so a new TurnType constant stops this switch compiling until
        // it gets a description.
        return switch (turn.type()) {
            case USER_MESSAGE -> "User sent a message";
            case ASSISTANT_MESSAGE -> "Assistant responded";
            case TOOL_CALL -> "Agent called tool: " + turn.getToolName();
            case TOOL_RESULT -> "Tool returned result: " + turn.getToolName();
            case SYSTEM_MESSAGE -> "System message";
            case ERROR -> "Error occurred";
            case THINKING -> "Agent reasoning";
            case CHECKPOINT -> "Checkpoint created";
        };
    }
}
