package com.zalsavan.reasoning.react;

/**
 * Format for thought extraction
 */
public enum ThoughtFormat {
    /**
     * Structured format with Thought/Action/Action Input markers
     */
    STRUCTURED,

    /**
     * Free-form text, thought is extracted implicitly
     */
    FREE_FORM
}
