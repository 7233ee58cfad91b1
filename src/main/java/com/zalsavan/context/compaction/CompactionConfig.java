package com.zalsavan.context.compaction;

/**
 * Configuration for context compaction behavior.
 *
 * <p>Controls when compaction is triggered and how messages are preserved
 * during summarization. All settings have sensible defaults for most use cases.</p>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * // Use defaults
 * CompactionConfig config = new CompactionConfig();
 *
 * // Customize via builder
 * CompactionConfig config = CompactionConfig.builder()
 *     .thresholdRatio(0.7)        // Compact at 70% capacity
 *     .preserveLastN(5)           // Keep last 5 messages intact
 *     .preserveSystemPrompt(true) // Always keep system prompt
 *     .summarizerModel("gpt-4o-mini")
 *     .build();
 * }</pre>
 *
 * @param thresholdRatio fraction of context window that triggers compaction (0.0-1.0)
 * @param preserveLastN number of recent messages to always preserve verbatim
 * @param preserveSystemPrompt whether to always keep the system prompt
 * @param minMessagesForCompaction minimum messages before compaction is considered
 * @param summarizerModel optional model override for summarization (null = use default)
 * @param summaryPromptTemplate template for the summarization request
 * @param maxSummaryTokens maximum tokens for the summary response
 * @param toolResultPruningEnabled when {@code true}, tool-role messages whose
 *        content exceeds {@code toolResultPruningThreshold} tokens are replaced
 *        with a short synthetic summary before calling the LLM summarizer
 * @param toolResultPruningThreshold per-message token threshold above which
 *        tool-role content is pruned, in estimated tokens
 *        ({@link com.zalsavan.reasoning.TokenEstimator#estimate(String)})
 */
public record CompactionConfig(
    double thresholdRatio,
    int preserveLastN,
    boolean preserveSystemPrompt,
    int minMessagesForCompaction,
    String summarizerModel,
    String summaryPromptTemplate,
    int maxSummaryTokens,
    boolean toolResultPruningEnabled,
    int toolResultPruningThreshold
) {

    /** Default threshold: compact when context reaches 80% capacity. */
    public static final double DEFAULT_THRESHOLD_RATIO = 0.80;

    /** Default: preserve last 5 messages verbatim. */
    public static final int DEFAULT_PRESERVE_LAST_N = 5;

    /** Default minimum messages before considering compaction. */
    public static final int DEFAULT_MIN_MESSAGES = 10;

    /** Default max summary tokens. */
    public static final int DEFAULT_MAX_SUMMARY_TOKENS = 500;

    /** Default per-message tool-result pruning threshold in estimated tokens. */
    public static final int DEFAULT_TOOL_RESULT_PRUNING_THRESHOLD = 500;

    /** Default summarization prompt template. */
    public static final String DEFAULT_SUMMARY_PROMPT = """
        Summarize the following conversation concisely, preserving:
        - Key decisions made
        - Important information learned
        - Actions taken and their outcomes
        - Any pending tasks or questions

        Conversation:
        {messages}

        Summary:""";

    /**
     * Create config with default values.
     */
    public CompactionConfig() {
        // Defaults: system prompt kept, tool-result pruning off, and no summarizer model override.
        this(
            DEFAULT_THRESHOLD_RATIO,
            DEFAULT_PRESERVE_LAST_N,
            true,  // preserveSystemPrompt
            DEFAULT_MIN_MESSAGES,
            null,  // summarizerModel (use default)
            DEFAULT_SUMMARY_PROMPT,
            DEFAULT_MAX_SUMMARY_TOKENS,
            false, // toolResultPruningEnabled
            DEFAULT_TOOL_RESULT_PRUNING_THRESHOLD
        );
    }

    /**
     * Create config with custom threshold and preserve count.
     */
    public CompactionConfig(double thresholdRatio, int preserveLastN) {
        // Neither constructor checks ranges; only the Builder setters validate, so values passed
        // here are taken as given.
        this(
            thresholdRatio,
            preserveLastN,
            true,  // preserveSystemPrompt
            DEFAULT_MIN_MESSAGES,
            null,  // summarizerModel
            DEFAULT_SUMMARY_PROMPT,
            DEFAULT_MAX_SUMMARY_TOKENS,
            false, // toolResultPruningEnabled
            DEFAULT_TOOL_RESULT_PRUNING_THRESHOLD
        );
    }

    /**
     * Create a builder for custom configuration.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for CompactionConfig with fluent API.
     */
    public static class Builder {
        /**
         * Builder fields start at the same defaults as the no-arg constructor, so build() with no
         * setters produces a record equal to new CompactionConfig().
         */
        private double thresholdRatio = DEFAULT_THRESHOLD_RATIO;
        private int preserveLastN = DEFAULT_PRESERVE_LAST_N;
        private boolean preserveSystemPrompt = true;
        private int minMessagesForCompaction = DEFAULT_MIN_MESSAGES;
        private String summarizerModel = null;
        private String summaryPromptTemplate = DEFAULT_SUMMARY_PROMPT;
        private int maxSummaryTokens = DEFAULT_MAX_SUMMARY_TOKENS;
        private boolean toolResultPruningEnabled = false;
        private int toolResultPruningThreshold = DEFAULT_TOOL_RESULT_PRUNING_THRESHOLD;

        public Builder thresholdRatio(double ratio) {
            // The accepted range is (0, 1]. A ratio of 0 is rejected because shouldCompact would
            // then fire for any non-negative token count, while 1.0 compacts only at full
            // capacity.
            if (ratio <= 0 || ratio > 1.0) {
                throw new IllegalArgumentException("Threshold ratio must be between 0 and 1");
            }
            this.thresholdRatio = ratio;
            return this;
        }

        public Builder preserveLastN(int count) {
            // Zero is allowed: no message is preserved verbatim, so every non-system message
            // becomes a compaction candidate.
            if (count < 0) {
                throw new IllegalArgumentException("Preserve count must be non-negative");
            }
            this.preserveLastN = count;
            return this;
        }

        public Builder preserveSystemPrompt(boolean preserve) {
            this.preserveSystemPrompt = preserve;
            return this;
        }

        public Builder minMessagesForCompaction(int min) {
            // The compactors return no compaction while the list is shorter than this value.
            if (min < 1) {
                throw new IllegalArgumentException("Minimum messages must be at least 1");
            }
            this.minMessagesForCompaction = min;
            return this;
        }

        public Builder summarizerModel(String model) {
            this.summarizerModel = model;
            return this;
        }

        public Builder summaryPromptTemplate(String template) {
            // This is not null-checked. LLMContextCompactor substitutes the conversation only
            // where the literal {messages} appears, so a template without it sends no conversation
            // to the summarizer.
            this.summaryPromptTemplate = template;
            return this;
        }

        public Builder maxSummaryTokens(int tokens) {
            // Each setter validates at call time, so an invalid value throws immediately and
            // leaves the builder's previous value in place.
            if (tokens < 1) {
                throw new IllegalArgumentException("Max summary tokens must be positive");
            }
            this.maxSummaryTokens = tokens;
            return this;
        }

        /**
         * Enable pruning of oversized tool-result messages before LLM summarization.
         * Default: {@code false}.
         */
        public Builder toolResultPruningEnabled(boolean enabled) {
            this.toolResultPruningEnabled = enabled;
            return this;
        }

        /**
         * Set the per-message token threshold for tool-result pruning.
         * Tool-result messages whose content exceeds this threshold (in
         * estimated tokens) are replaced with a synthetic short summary.
         * Default: {@value #DEFAULT_TOOL_RESULT_PRUNING_THRESHOLD} tokens.
         */
        public Builder toolResultPruningThreshold(int tokens) {
            // Compared with a strict greater-than, so a tool message estimated at exactly this
            // many tokens is left intact.
            if (tokens < 1) {
                throw new IllegalArgumentException("Tool-result pruning threshold must be positive");
            }
            this.toolResultPruningThreshold = tokens;
            return this;
        }

        /**
         * Build the immutable CompactionConfig.
         */
        public CompactionConfig build() {
            // No cross-field checks happen here; the setters have already validated each value
            // individually.
            return new CompactionConfig(
                thresholdRatio,
                preserveLastN,
                preserveSystemPrompt,
                minMessagesForCompaction,
                summarizerModel,
                summaryPromptTemplate,
                maxSummaryTokens,
                toolResultPruningEnabled,
                toolResultPruningThreshold
            );
        }
    }
}
