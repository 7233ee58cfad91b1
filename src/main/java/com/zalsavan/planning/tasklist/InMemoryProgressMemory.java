/*
 * Keeps learnings only in process memory, with the same tag filtering and prompt format as the
 * file-backed variant but nothing is saved. Writers and readers share a single
 * CopyOnWriteArrayList, so a read iterates a stable snapshot while another thread records.
 */
package com.zalsavan.planning.tasklist;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory implementation of {@link ProgressMemory}.
 *
 * <p>Learnings are stored in a {@link CopyOnWriteArrayList} and
 * lost when the JVM shuts down. Use {@link FileProgressMemory}
 * for persistence across restarts.
 *
 * <p>Package-private: use {@link ProgressMemory#inMemory()} to create.
 */
final class InMemoryProgressMemory implements ProgressMemory {

    /**
     * Each add copies the backing array, which suits many reads and few writes.
     */
    private final CopyOnWriteArrayList<Learning> learnings = new CopyOnWriteArrayList<>();

    @Override
    public void recordLearning(String taskId, String content, Set<String> tags) {
        learnings.add(new Learning(taskId, content, tags, null));
    }

    @Override
    public List<Learning> getLearnings() {
        // This is a read-only view of the live list, not a copy, so later records show through.
        return Collections.unmodifiableList(learnings);
    }

    @Override
    public List<Learning> getRelevantLearnings(Set<String> tags) {
        // A null or empty tag set returns an empty list rather than every learning.
        if (tags == null || tags.isEmpty()) {
            return List.of();
        }
        return learnings.stream()
                .filter(l -> l.tags().stream().anyMatch(tags::contains))
                .toList();
    }

    @Override
    public String buildContextPrompt() {
        if (learnings.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("## Prior Learnings\n\n");
        for (int i = 0; i < learnings.size(); i++) {
            Learning l = learnings.get(i);
            // Entries are numbered from 1 in recording order, e.g. "2. [t2] text".
            sb.append(i + 1).append(". [").append(l.taskId()).append("] ").append(l.content());
            if (!l.tags().isEmpty()) {
                sb.append(" (tags: ").append(String.join(", ", l.tags())).append(")");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    public int size() {
        return learnings.size();
    }

    @Override
    public void clear() {
        // This clears memory only; nothing outside the JVM is touched.
        learnings.clear();
    }
}
