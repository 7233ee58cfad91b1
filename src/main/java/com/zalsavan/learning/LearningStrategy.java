package com.zalsavan.learning;

/**
 * Strategies for learning from feedback.
 *
 * @see FeedbackLearner
 */
public enum LearningStrategy {

    /**
     * Generate rules for system prompt adjustments.
     */
    PROMPT_ADJUSTMENT,

    /**
     * Collect examples of good responses.
     */
    EXAMPLE_COLLECTION,

    /**
     * Learn user preferences.
     */
    PREFERENCE_LEARNING
}
