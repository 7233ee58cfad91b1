/*
 * Keeps feedback in memory, in insertion order, inside a copy-on-write list. save appends, the
 * filters stream over the list's current contents, and getAll and getRecent return immutable
 * copies that later saves or clears do not change. Package-private; other packages obtain it
 * through FeedbackStore.inMemory().
 */
package com.zalsavan.learning;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory implementation of FeedbackStore.
 *
 * <p>Backed by a CopyOnWriteArrayList.</p>
 */
final class InMemoryFeedbackStore implements FeedbackStore {

    private final CopyOnWriteArrayList<Feedback> feedbacks = new CopyOnWriteArrayList<>();

    @Override
    public void save(Feedback feedback) {
        feedbacks.add(feedback);
    }

    @Override
    public List<Feedback> getBySession(String sessionId) {
        return feedbacks.stream()
                .filter(f -> sessionId.equals(f.sessionId()))
                .toList();
    }

    @Override
    public List<Feedback> getByType(FeedbackType type) {
        return feedbacks.stream()
                .filter(f -> f.type() == type)
                .toList();
    }

    @Override
    public List<Feedback> getRecent(int limit) {
        // One snapshot gives both the size and the entries, so a concurrent clear cannot leave
        // the size stale.
        List<Feedback> snapshot = List.copyOf(feedbacks);
        int size = snapshot.size();
        // For 5 entries and limit 3, from is 2 and the last three entries are returned oldest
        // first; a limit of 10 gives from 0 and all five, and a limit of 0 an empty list.
        int from = Math.max(0, size - limit);
        return snapshot.subList(from, size);
    }

    @Override
    public List<Feedback> getAll() {
        return List.copyOf(feedbacks);
    }

    @Override
    public int count() {
        return feedbacks.size();
    }

    @Override
    public void clear() {
        feedbacks.clear();
    }
}
