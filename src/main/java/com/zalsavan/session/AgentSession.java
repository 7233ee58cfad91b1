package com.zalsavan.session;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Agent Session for conversation history and context persistence.
 *
 * Example usage:
 * <pre>
 * AgentSession session = AgentSession.start("my-coder", "/path/to/project");
 *
 * session.addTurn(ConversationTurn.user("Implement user validation"))
 *        .addTurn(ConversationTurn.assistant("I'll implement the validation..."))
 *        .addTurn(ConversationTurn.toolCall("fileRead", Map.of("path", "User.java")))
 *        .addTurn(ConversationTurn.toolResult("fileRead", "public class User {...}"))
 *        .addMetadata("task", "user-validation");
 *
 * session.complete(SessionOutcome.SUCCESS);
 * </pre>
 */
public class AgentSession {

    /**
     * Only turns is a concurrent list. Metadata and tags are plain collections.
     */
    private final String id;
    private final String agentName;
    /**
     * Not final because restore replaces the construction time.
     */
    private Instant startTime;
    private Instant endTime;
    private final String projectPath;
    private final List<ConversationTurn> turns;
    private final Map<String, Object> metadata;
    private final List<String> tags;
    private SessionOutcome outcome;

    private AgentSession(String id, String agentName, String projectPath) {
        this.id = id;
        this.agentName = agentName;
        this.startTime = Instant.now();
        this.projectPath = projectPath;
        this.turns = new CopyOnWriteArrayList<>();
        this.metadata = new HashMap<>();
        this.tags = new ArrayList<>();
        this.outcome = SessionOutcome.IN_PROGRESS;
    }

    /**
     * Starts a new session.
     *
     * @param agentName The agent name
     * @param projectPath The project path (or null for general sessions)
     */
    public static AgentSession start(String agentName, String projectPath) {
        return new AgentSession(UUID.randomUUID().toString(), agentName, projectPath);
    }

    /**
     * Starts a session with a specific ID (for loading).
     */
    public static AgentSession start(String id, String agentName, String projectPath) {
        // Uses the caller's id, but the start time is still the moment of this call.
        return new AgentSession(id, agentName, projectPath);
    }

    /**
     * Restores a session from persisted data.
     */
    public static AgentSession restore(
            String id, String agentName, Instant startTime, Instant endTime,
            String projectPath, List<ConversationTurn> turns,
            Map<String, Object> metadata, List<String> tags, SessionOutcome outcome) {

        AgentSession session = new AgentSession(id, agentName, projectPath);
        // A null startTime keeps the construction time. Turns, metadata and tags must be non-null,
        // because addAll and putAll throw on null. Restored tags are not de-duplicated.
        if (startTime != null) session.startTime = startTime;
        session.turns.addAll(turns);
        session.metadata.putAll(metadata);
        session.tags.addAll(tags);
        session.outcome = outcome;
        session.endTime = endTime;
        return session;
    }

    // === Public API ===

    /**
     * Adds a turn to the conversation.
     */
    public AgentSession addTurn(ConversationTurn turn) {
        this.turns.add(turn);
        return this;
    }

    /**
     * Convenience: Adds a user message.
     */
    public AgentSession addUserMessage(String content) {
        return addTurn(ConversationTurn.user(content));
    }

    /**
     * Convenience: Adds an assistant message.
     */
    public AgentSession addAssistantMessage(String content) {
        return addTurn(ConversationTurn.assistant(content));
    }

    /**
     * Convenience: Adds a tool call.
     */
    public AgentSession addToolCall(String toolName, Map<String, Object> arguments) {
        return addTurn(ConversationTurn.toolCall(toolName, arguments));
    }

    /**
     * Convenience: Adds a tool result.
     */
    public AgentSession addToolResult(String toolName, String result) {
        return addTurn(ConversationTurn.toolResult(toolName, result));
    }

    /**
     * Adds metadata to the session.
     */
    public AgentSession addMetadata(String key, Object value) {
        // Values should be non-null, because getMetadata copies through Map.copyOf, which throws
        // on null values. The same applies to fail(error).
        this.metadata.put(key, value);
        return this;
    }

    /**
     * Adds a tag to the session.
     */
    public AgentSession addTag(String tag) {
        // Keeps tags unique in insertion order, using a linear scan.
        if (!tags.contains(tag)) {
            tags.add(tag);
        }
        return this;
    }

    /**
     * Adds multiple tags.
     */
    public AgentSession addTags(String... newTags) {
        for (String tag : newTags) {
            addTag(tag);
        }
        return this;
    }

    /**
     * Marks the session as complete.
     */
    public void complete(SessionOutcome outcome) {
        // Can be called again; each call overwrites the end time and the outcome.
        this.endTime = Instant.now();
        this.outcome = outcome;
    }

    /**
     * Marks the session as successful.
     */
    public void success() {
        complete(SessionOutcome.SUCCESS);
    }

    /**
     * Marks the session as failed.
     */
    public void fail(String error) {
        addMetadata("error", error);
        complete(SessionOutcome.FAILED);
    }

    /**
     * Marks the session as cancelled.
     */
    public void cancel() {
        complete(SessionOutcome.CANCELLED);
    }

    // === Getters ===

    public String getId() { return id; }

    public String getAgentName() { return agentName; }

    public Instant getStartTime() { return startTime; }

    public Instant getEndTime() { return endTime; }

    public String getProjectPath() { return projectPath; }

    /**
     * The getters return snapshots, so callers cannot change the session through them.
     */
    public List<ConversationTurn> getTurns() { return List.copyOf(turns); }

    public Map<String, Object> getMetadata() { return Map.copyOf(metadata); }

    public List<String> getTags() { return List.copyOf(tags); }

    public SessionOutcome getOutcome() { return outcome; }

    /**
     * Returns the session duration.
     */
    public Duration getDuration() {
        // An open session measures up to now, so the value grows on each call.
        if (endTime == null) {
            return Duration.between(startTime, Instant.now());
        }
        return Duration.between(startTime, endTime);
    }

    /**
     * Returns the number of turns.
     */
    public int getTurnCount() {
        return turns.size();
    }

    /**
     * Returns turns of a specific type.
     */
    public List<ConversationTurn> getTurnsByType(TurnType type) {
        return turns.stream()
                .filter(t -> t.type() == type)
                .toList();
    }

    /**
     * Returns the last turn.
     */
    public ConversationTurn getLastTurn() {
        // Turns are only ever appended, so size - 1 is still a valid index even if another thread
        // adds in between.
        return turns.isEmpty() ? null : turns.get(turns.size() - 1);
    }

    /**
     * Returns the first user message (usually the task).
     */
    public String getFirstUserMessage() {
        return turns.stream()
                .filter(t -> t.type() == TurnType.USER_MESSAGE)
                .findFirst()
                .map(ConversationTurn::content)
                .orElse(null);
    }

    /**
     * Returns true if the session is complete.
     */
    public boolean isComplete() {
        return outcome != SessionOutcome.IN_PROGRESS;
    }

    /**
     * Returns true if the session was successful.
     */
    public boolean isSuccess() {
        return outcome == SessionOutcome.SUCCESS;
    }

    @Override
    public String toString() {
        return String.format("AgentSession{id='%s', agent='%s', turns=%d, outcome=%s}",
                id, agentName, turns.size(), outcome);
    }
}
