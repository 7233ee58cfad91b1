package com.zalsavan.prompt.strategy;

/**
 * A prompt with a strategy's instruction added.
 */
public final class EnhancedPrompt {
    private final String combinedPrompt;

    EnhancedPrompt(String combinedPrompt) {
        this.combinedPrompt = combinedPrompt;
    }

    /**
     * The original prompt followed by the strategy's instruction.
     */
    public String getCombinedPrompt() {
        return combinedPrompt;
    }
}
