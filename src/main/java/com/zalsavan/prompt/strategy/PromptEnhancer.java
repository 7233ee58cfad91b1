package com.zalsavan.prompt.strategy;

import java.util.Objects;

/**
 * Adds a {@link PromptStrategy}'s instruction to a prompt. Plain text work, no LLM call.
 */
public final class PromptEnhancer {
    private final PromptStrategy strategy;

    private PromptEnhancer(PromptStrategy strategy) {
        this.strategy = Objects.requireNonNull(strategy, "strategy");
    }

    public static PromptEnhancer withStrategy(PromptStrategy strategy) {
        return new PromptEnhancer(strategy);
    }

    /**
     * The prompt followed by the strategy's instruction; a prompt that already holds the
     * instruction is kept as it is.
     */
    public EnhancedPrompt enhance(String prompt) {
        if (prompt.contains(strategy.getInstruction())) {
            return new EnhancedPrompt(prompt);
        }
        return new EnhancedPrompt(prompt + "\n\n" + strategy.getInstruction());
    }
}
