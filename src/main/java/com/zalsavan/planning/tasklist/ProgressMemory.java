package com.zalsavan.planning.tasklist;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Set;

/**
 * Records and propagates learnings across task steps.
 *
 * <p>As planner workflows execute, both agents and the planner can
 * record discoveries, failures, and insights. These learnings are
 * available to subsequent steps, enabling cross-task knowledge transfer.
 *
 * <p>Separate from {@code Memory}: planning-specific progress tracking
 * rather than general conversation recall.
 *
 * @see TaskList
 */
public interface ProgressMemory {

    /**
     * Creates an in-memory implementation.
     *
     * @return a new in-memory progress memory
     */
    static ProgressMemory inMemory() {
        return new InMemoryProgressMemory();
    }

    /**
     * Creates a file-backed persistent implementation.
     *
     * <p>Learnings are saved to a JSON file in the given directory,
     * surviving across process restarts.
     *
     * @param basePath directory to store the progress file
     * @return a new persistent progress memory
     */
    static ProgressMemory file(Path basePath) {
        // Any existing progress file in basePath is loaded immediately.
        return new FileProgressMemory(basePath);
    }

    /**
     * Records a learning from a task step.
     *
     * @param taskId  the task that generated this learning
     * @param content what was learned
     * @param tags    relevance tags for filtering
     */
    void recordLearning(String taskId, String content, Set<String> tags);

    /**
     * Returns all recorded learnings.
     *
     * @return all learnings, ordered by recording time
     */
    List<Learning> getLearnings();

    /**
     * Returns learnings relevant to the given tags.
     *
     * @param tags tags to filter by
     * @return matching learnings
     */
    List<Learning> getRelevantLearnings(Set<String> tags);

    /**
     * Builds a formatted context prompt from all learnings.
     *
     * <p>Suitable for injection into system prompts or user prompts
     * to inform downstream agents of prior discoveries.
     *
     * @return formatted learnings section, or empty string if none
     */
    String buildContextPrompt();

    /**
     * Returns the number of recorded learnings.
     *
     * @return learning count
     */
    int size();

    /**
     * Clears all learnings.
     */
    void clear();

    /**
     * A single recorded learning.
     *
     * @param taskId      source task identifier
     * @param content     the learning content
     * @param tags        relevance tags
     * @param recordedAt  when it was recorded
     */
    record Learning(
            String taskId,
            String content,
            Set<String> tags,
            Instant recordedAt
    ) {
        public Learning {
            // Null tags become an empty set. Set.copyOf drops duplicates, throws on null elements
            // and has no fixed iteration order, so tags can appear in prompts in a different order
            // than they were given.
            tags = tags != null ? Set.copyOf(tags) : Set.of();
            // A null timestamp becomes the construction time. A stored learning keeps its saved
            // time, but one saved without a timestamp gets the time it was loaded.
            recordedAt = recordedAt != null ? recordedAt : Instant.now();
        }
    }
}
