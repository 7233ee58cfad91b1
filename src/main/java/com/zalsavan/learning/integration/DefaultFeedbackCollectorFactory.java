package com.zalsavan.learning.integration;

import com.zalsavan.feedback.FeedbackCollector;

/**
 * Default implementation of {@link FeedbackCollector.Factory}.
 *
 * <p>Creates a {@link FeedbackCollectorAdapter} backed by an in-memory feedback store.
 */
public final class DefaultFeedbackCollectorFactory implements FeedbackCollector.Factory {

    /**
     * Each call builds a new adapter with its own in-memory store, so agents never share feedback
     * through this factory.
     */
    @Override
    public FeedbackCollector create(String agentId) {
        return new FeedbackCollectorAdapter(agentId);
    }
}
