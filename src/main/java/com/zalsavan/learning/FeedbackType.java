package com.zalsavan.learning;

/**
 * Types of user feedback.
 *
 * @see Feedback
 * @see FeedbackLearner
 */
public enum FeedbackType {

    /**
     * Positive feedback - response was good.
     */
    POSITIVE,

    /**
     * Negative feedback - response was bad.
     */
    NEGATIVE,

    /**
     * Correction - user provided corrected response.
     */
    CORRECTION,

    /**
     * Preference - user expressed a preference.
     */
    PREFERENCE
}
