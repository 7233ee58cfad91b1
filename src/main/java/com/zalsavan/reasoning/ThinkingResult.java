package com.zalsavan.reasoning;

import java.util.List;
import java.util.Objects;

/**
 * Result from extended thinking execution.
 *
 */
public final class ThinkingResult {
    private final String thinkingProcess;
    private final String finalAnswer;
    private final int thinkingTokens;
    private final int outputTokens;
    private final List<String> thinkingBlocks;

    private ThinkingResult(Builder builder) {
        // The builder defaults both texts to "", so these checks fail only when a setter was given
        // null.
        this.thinkingProcess = Objects.requireNonNull(builder.thinkingProcess, "thinkingProcess");
        this.finalAnswer = Objects.requireNonNull(builder.finalAnswer, "finalAnswer");
        this.thinkingTokens = builder.thinkingTokens;
        this.outputTokens = builder.outputTokens;
        // List.copyOf takes an immutable snapshot, so later changes to the caller's list are not
        // seen. It throws NullPointerException for a null list or a null element.
        this.thinkingBlocks = List.copyOf(builder.thinkingBlocks);
    }

    /** Returns the concatenated thinking process text. */
    public String getThinkingProcess() { return thinkingProcess; }

    /** Returns the final answer. */
    public String getFinalAnswer() { return finalAnswer; }

    /** Returns the number of tokens used for thinking. */
    public int getThinkingTokens() { return thinkingTokens; }

    /** Returns the number of output tokens. */
    public int getOutputTokens() { return outputTokens; }

    /** Returns the total number of tokens used. */
    public int getTotalTokens() { return thinkingTokens + outputTokens; }

    /** Returns all thinking blocks separately. */
    public List<String> getThinkingBlocks() { return thinkingBlocks; }

    /** Returns true if the thinking process is not blank. */
    public boolean hasThinking() { return !thinkingProcess.isBlank(); }

    /** Creates a new builder. */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Only the token counts are printed; the thinking and answer texts are left out.
        return String.format(
                "ThinkingResult{thinkingTokens=%d, outputTokens=%d}",
                thinkingTokens, outputTokens);
    }

    /** Builder for ThinkingResult. */
    public static final class Builder {
        /**
         * All defaults are empty or zero, so build() succeeds with nothing set.
         */
        private String thinkingProcess = "";
        private String finalAnswer = "";
        private int thinkingTokens = 0;
        private int outputTokens = 0;
        private List<String> thinkingBlocks = List.of();

        private Builder() {}

        public Builder thinkingProcess(String thinkingProcess) {
            this.thinkingProcess = thinkingProcess;
            return this;
        }

        public Builder finalAnswer(String finalAnswer) {
            this.finalAnswer = finalAnswer;
            return this;
        }

        public Builder thinkingTokens(int thinkingTokens) {
            this.thinkingTokens = thinkingTokens;
            return this;
        }

        public Builder outputTokens(int outputTokens) {
            this.outputTokens = outputTokens;
            return this;
        }

        public Builder thinkingBlocks(List<String> thinkingBlocks) {
            // The list is stored as given; the copy is made in build().
            this.thinkingBlocks = thinkingBlocks;
            return this;
        }

        public ThinkingResult build() {
            return new ThinkingResult(this);
        }
    }
}
