package com.zalsavan.session.replay;

import com.zalsavan.session.AgentSession;
import com.zalsavan.session.ConversationTurn;
import com.zalsavan.session.TurnType;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Session replay and summarization engine.
 *
 * <p>SessionReplay provides tools for replaying and understanding
 * past agent sessions - either step-by-step or as a summary.</p>
 *
 * <p>Usage:</p>
 * <pre>{@code
 * AgentSession session = loadSession();
 *
 * // Create replay engine
 * SessionReplay replay = SessionReplay.of(session);
 *
 * // Step through the session
 * while (replay.hasNext()) {
 *     ReplayStep step = replay.next();
 *     System.out.println(step.description());
 * }
 *
 * // Or get a summary
 * String summary = replay.summarize();
 * }</pre>
 */
public class SessionReplay implements Iterator<ReplayStep> {

    private final AgentSession session;
    private final List<ReplayStep> steps;
    /**
     * The cursor ranges from -1 (before the first step) to size() - 1. Every navigation method
     * keeps it in that range.
     */
    private int currentIndex;

    private SessionReplay(AgentSession session) {
        this.session = Objects.requireNonNull(session, "session is required");
        this.steps = buildSteps(session);
        // Starting at -1 makes the first next() return step 0.
        this.currentIndex = -1; // Before first step
    }

    /**
     * Creates a replay engine for the given session.
     */
    public static SessionReplay of(AgentSession session) {
        return new SessionReplay(session);
    }

    /**
     * Builds the list of replay steps from session turns.
     */
    private List<ReplayStep> buildSteps(AgentSession session) {
        List<ConversationTurn> turns = session.getTurns();
        Instant sessionStart = session.getStartTime();
        int totalSteps = turns.size();

        List<ReplayStep> result = new ArrayList<>(totalSteps);

        for (int i = 0; i < totalSteps; i++) {
            ConversationTurn turn = turns.get(i);
            // Elapsed time is measured from the session start time, not from the previous turn.
            Duration elapsed = Duration.between(sessionStart, turn.timestamp());
            result.add(ReplayStep.of(i, turn, elapsed, totalSteps));
        }

        // The list is unmodifiable, so getAllSteps can hand it out directly without callers
        // altering the replay.
        return List.copyOf(result);
    }

    // --- Session info ---

    /**
     * Returns the session being replayed.
     */
    public AgentSession getSession() {
        return session;
    }

    /**
     * Returns the total number of steps.
     */
    public int size() {
        return steps.size();
    }

    /**
     * Returns true if the session is empty.
     */
    public boolean isEmpty() {
        return steps.isEmpty();
    }

    /**
     * Returns the current step index (-1 = before start).
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns the current step.
     *
     * @return the current step, or empty if not started
     */
    public Optional<ReplayStep> current() {
        if (currentIndex >= 0 && currentIndex < steps.size()) {
            return Optional.of(steps.get(currentIndex));
        }
        return Optional.empty();
    }

    // --- Navigation (Iterator interface) ---

    @Override
    public boolean hasNext() {
        // For an empty session this compares -1 < -1, so iteration never starts.
        return currentIndex < steps.size() - 1;
    }

    /**
     * next() shares the cursor with previous(), goTo() and replayUntil(). Mixing them moves one
     * position. remove() keeps the Iterator default and is unsupported.
     */
    @Override
    public ReplayStep next() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more steps");
        }
        currentIndex++;
        return steps.get(currentIndex);
    }

    /**
     * Returns true if there are previous steps.
     */
    public boolean hasPrevious() {
        // This is false both at step 0 and before the start. previous() never returns the cursor
        // to -1; only reset() does.
        return currentIndex > 0;
    }

    /**
     * Returns the previous step.
     */
    public ReplayStep previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException("No previous step");
        }
        currentIndex--;
        return steps.get(currentIndex);
    }

    /**
     * Jumps to a specific step index.
     *
     * @param index the step index (0-based)
     * @return the step at that index
     */
    public ReplayStep goTo(int index) {
        // Besides returning the step, this moves the cursor, so a following next() continues from
        // index + 1.
        if (index < 0 || index >= steps.size()) {
            throw new IndexOutOfBoundsException("Invalid step index: " + index);
        }
        currentIndex = index;
        return steps.get(currentIndex);
    }

    /**
     * Jumps to the first step.
     */
    public ReplayStep first() {
        if (isEmpty()) {
            throw new NoSuchElementException("Session is empty");
        }
        return goTo(0);
    }

    /**
     * Jumps to the last step.
     */
    public ReplayStep last() {
        if (isEmpty()) {
            throw new NoSuchElementException("Session is empty");
        }
        return goTo(steps.size() - 1);
    }

    /**
     * Resets to before the first step.
     */
    public void reset() {
        currentIndex = -1;
    }

    // --- Query ---

    /**
     * Returns the step at a specific index without changing position.
     */
    public ReplayStep getStep(int index) {
        // The cursor is unchanged. An out-of-range index throws IndexOutOfBoundsException from the
        // list.
        return steps.get(index);
    }

    /**
     * Returns all steps.
     */
    public List<ReplayStep> getAllSteps() {
        return steps;
    }

    /**
     * Returns a stream of all steps.
     */
    public Stream<ReplayStep> stream() {
        return steps.stream();
    }

    /**
     * Returns steps that match a filter.
     */
    public List<ReplayStep> filterSteps(Predicate<ReplayStep> filter) {
        return steps.stream()
            .filter(filter)
            .collect(Collectors.toList());
    }

    /**
     * Returns only user message steps.
     */
    public List<ReplayStep> userMessages() {
        return filterSteps(ReplayStep::isUserMessage);
    }

    /**
     * Returns only assistant responses.
     */
    public List<ReplayStep> assistantMessages() {
        return filterSteps(ReplayStep::isAssistantMessage);
    }

    /**
     * Returns only tool call steps.
     */
    public List<ReplayStep> toolCalls() {
        return filterSteps(ReplayStep::isToolCall);
    }

    /**
     * Replays until a condition is met.
     *
     * @param stopCondition the condition to stop at
     * @return the step where condition was met, or empty if not found
     */
    public Optional<ReplayStep> replayUntil(
            Predicate<ReplayStep> stopCondition) {
        // The replay always restarts from the beginning. On a match the cursor stays on the
        // matching step. With no match it ends on the last step.
        reset();

        while (hasNext()) {
            ReplayStep step = next();
            if (stopCondition.test(step)) {
                return Optional.of(step);
            }
        }

        return Optional.empty();
    }

    // --- Summarization ---

    /**
     * Generates a summary of the session.
     *
     * @return formatted summary string
     */
    public String summarize() {
        if (isEmpty()) {
            return "Empty session.";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Session Summary\n");
        sb.append("==============\n\n");

        // Basic info
        sb.append("Agent: ").append(session.getAgentName()).append("\n");
        // The project line is omitted entirely when no path is set.
        if (session.getProjectPath() != null) {
            sb.append("Project: ").append(session.getProjectPath()).append("\n");
        }
        sb.append("Outcome: ").append(session.getOutcome()).append("\n");
        // Duration comes from the session itself, not from the step timestamps.
        sb.append("Duration: ").append(formatDuration(session.getDuration())).append("\n");
        sb.append("Steps: ").append(steps.size()).append("\n\n");

        // Initial request
        String firstMessage = session.getFirstUserMessage();
        if (firstMessage != null) {
            sb.append("Initial Request:\n");
            sb.append(truncate(firstMessage, 200)).append("\n\n");
        }

        // Tools used
        List<ReplayStep> tools = toolCalls();
        if (!tools.isEmpty()) {
            sb.append("Tools Used:\n");
            tools.stream()
                .map(ReplayStep::getToolName)
                .distinct()
                .forEach(tool -> sb.append("  - ").append(tool).append("\n"));
            sb.append("\n");
        }

        // Timeline of all steps
        sb.append("Timeline:\n");
        for (ReplayStep step : steps) {
            sb.append(String.format("  [%s] %s\n",
                formatDuration(step.elapsedTime()),
                step.description()));
        }

        return sb.toString();
    }

    /**
     * Generates a compact summary (one line).
     */
    public String compactSummary() {
        if (isEmpty()) {
            return "Empty session.";
        }

        String firstMessage = session.getFirstUserMessage();
        // Truncation to 50 leaves 47 characters plus "..." for long requests.
        String task = firstMessage != null
            ? truncate(firstMessage, 50)
            : "Unknown task";

        long toolCount = toolCalls().stream()
            .map(ReplayStep::getToolName)
            .distinct()
            .count();

        return String.format("%s | %d steps | %d tools | %s | %s",
            session.getAgentName(),
            steps.size(),
            toolCount,
            formatDuration(session.getDuration()),
            task);
    }

    /**
     * Generates statistics about the session.
     */
    public ReplayStats getStats() {
        // groupingBy only creates keys for types that occur, so absent types default to 0 below.
        Map<TurnType, Long> turnCounts = steps.stream()
            .collect(Collectors.groupingBy(
                ReplayStep::type,
                Collectors.counting()
            ));

        // Null tool names are excluded, so uniqueTools counts only named tools.
        Set<String> uniqueTools = toolCalls().stream()
            .map(ReplayStep::getToolName)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

        return new ReplayStats(
            steps.size(),
            turnCounts.getOrDefault(TurnType.USER_MESSAGE, 0L).intValue(),
            turnCounts.getOrDefault(TurnType.ASSISTANT_MESSAGE, 0L).intValue(),
            turnCounts.getOrDefault(TurnType.TOOL_CALL, 0L).intValue(),
            uniqueTools.size(),
            session.getDuration()
        );
    }

    // --- Private helpers ---

    private String formatDuration(Duration duration) {
        if (duration == null) return "N/A";

        // Fractional seconds are dropped. 125s gives "2m 5s". From one hour on, seconds are
        // dropped too, so 3725s gives "1h 2m".
        long seconds = duration.getSeconds();
        if (seconds < 60) {
            return seconds + "s";
        } else if (seconds < 3600) {
            long minutes = seconds / 60;
            seconds = seconds % 60;
            return String.format("%dm %ds", minutes, seconds);
        } else {
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            return String.format("%dh %dm", hours, minutes);
        }
    }

    private String truncate(String text, int maxLength) {
        if (text != null && text.length() > maxLength) {
            // maxLength must be at least 3. With 200, a long text keeps 197 characters plus "...".
            return text.substring(0, maxLength - 3) + "...";
        }
        return text;
    }

    // --- Inner classes ---

    /**
     * Statistics about a session replay.
     */
    public record ReplayStats(
        int totalSteps,
        int userMessages,
        int assistantMessages,
        int toolCalls,
        int uniqueTools,
        Duration duration
    ) {}
}
