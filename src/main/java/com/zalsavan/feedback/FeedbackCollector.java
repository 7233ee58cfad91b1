package com.zalsavan.feedback;

import java.util.List;
import java.util.Map;

/**
 * Collects an agent's tool outcomes and user feedback and offers what was learned from them.
 */
public interface FeedbackCollector {

    /**
     * The outcome of one tool call.
     */
    record ToolOutcome(String toolName, boolean success, long latencyMs, String error) {}

    /**
     * Creates a collector for an agent.
     */
    interface Factory {
        FeedbackCollector create(String agentId);
    }

    void recordToolOutcome(ToolOutcome outcome);

    void recordUserFeedback(String type, String content, Map<String, Object> metadata);

    List<String> getLearnedPreferences();

    List<String> getPromptAdjustments();

    int getFeedbackCount();
}
