package com.zalsavan.learning;

import java.util.List;

/**
 * Storage for user feedback.
 *
 * <p>Provides persistence for feedback entries with querying capabilities.</p>
 */
public interface FeedbackStore {

    /**
     * Saves a feedback entry.
     *
     * @param feedback the feedback to save
     */
    void save(Feedback feedback);

    /**
     * Gets feedback for a specific session.
     *
     * @param sessionId the session ID
     * @return list of feedback entries
     */
    List<Feedback> getBySession(String sessionId);

    /**
     * Gets feedback by type.
     *
     * @param type the feedback type
     * @return list of feedback entries
     */
    List<Feedback> getByType(FeedbackType type);

    /**
     * Gets recent feedback.
     *
     * @param limit maximum entries to return
     * @return list of feedback entries
     */
    List<Feedback> getRecent(int limit);

    /**
     * Gets all feedback.
     *
     * @return list of all feedback entries
     */
    List<Feedback> getAll();

    /**
     * Gets feedback count.
     *
     * @return number of feedback entries
     */
    int count();

    /**
     * Clears all feedback.
     */
    void clear();

    /**
     * Creates an in-memory feedback store.
     *
     * @return new in-memory store
     */
    static FeedbackStore inMemory() {
        // Each call returns a new, independent store; nothing is shared between instances.
        return new InMemoryFeedbackStore();
    }
}
