/*
 * Checks that the factory's collector records tool outcomes and user feedback for a single agent,
 * and that it exposes preferences and corrections as learnings.
 */
package com.zalsavan.learning.integration;

import com.zalsavan.feedback.FeedbackCollector;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DefaultFeedbackCollectorFactoryTest {

    @Test
    void collectorKeepsEachAgentsFeedbackApart() {
        DefaultFeedbackCollectorFactory factory = new DefaultFeedbackCollectorFactory();
        FeedbackCollector collector = factory.create("agent-1");

        collector.recordToolOutcome(new FeedbackCollector.ToolOutcome("search", true, 12, null));
        collector.recordToolOutcome(new FeedbackCollector.ToolOutcome("search", false, 40, "timeout"));
        // Feedback type names match regardless of case, and metadata may be empty or null.
        collector.recordUserFeedback("preference", "Answer in French", Map.of());
        collector.recordUserFeedback("CORRECTION", "Dates are ISO", null);

        // The count includes both tool outcomes as well as the two user feedback items.
        assertEquals(4, collector.getFeedbackCount());
        assertEquals(List.of("Answer in French"), collector.getLearnedPreferences());
        assertEquals(List.of("Dates are ISO"), collector.getPromptAdjustments());
        // Each created collector starts empty, so agent-2 sees none of agent-1's feedback.
        assertEquals(0, factory.create("agent-2").getFeedbackCount());
        // An unknown feedback type is rejected.
        assertThrows(IllegalArgumentException.class, () -> collector.recordUserFeedback("meh", "x", null));
    }
}
