package com.zalsavan.context.compaction;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Two-phase context compactor that combines truncation with LLM summarization.
 *
 * <h3>Phase 1 — Truncation (fast, no API call):</h3>
 * <p>Tool results and long arguments in older messages are truncated using
 * {@link TruncatingCompactor}. Recent messages are preserved. This is fast
 * and free (no API tokens).</p>
 *
 * <h3>Phase 2 — Summarization (uses model):</h3>
 * <p>Older conversation history is then summarized via the LLM using
 * {@link LLMContextCompactor}. Recent messages are preserved.</p>
 *
 * <h3>Compaction Process</h3>
 * <ol>
 *   <li>Apply truncation to all messages (keep last N intact)</li>
 *   <li>Estimate token usage after truncation</li>
 *   <li>Run LLM summarization on the truncated messages</li>
 *   <li>Return the final compacted result</li>
 * </ol>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * ContextCompactor compactor = new TwoPhaseCompactor(
 *     new TruncatingCompactor(500),
 *     new LLMContextCompactor(myLLM)
 * );
 * }</pre>
 *
 * @see TruncatingCompactor
 * @see LLMContextCompactor
 * @see ContextCompactor
 */
public class TwoPhaseCompactor implements ContextCompactor {

    private final TruncatingCompactor truncator;
    private final LLMContextCompactor summarizer;

    /**
     * Create a two-phase compactor with custom sub-compactors.
     *
     * @param truncator the truncating compactor for phase 1
     * @param summarizer the LLM-powered compactor for phase 2
     */
    public TwoPhaseCompactor(TruncatingCompactor truncator, LLMContextCompactor summarizer) {
        // Both phases are required; either being null fails at construction rather than at
        // compaction time.
        this.truncator = Objects.requireNonNull(truncator, "truncator");
        this.summarizer = Objects.requireNonNull(summarizer, "summarizer");
    }

    @Override
    public CompactionResult compact(List<Map<String, Object>> messages, CompactionConfig config) {
        if (messages == null || messages.isEmpty()) {
            return CompactionResult.noCompaction(List.of(), 0);
        }

        // Token figures all come from the truncator's estimator, so before and after counts are
        // comparable.
        int originalTokens = estimateTokens(messages);

        // Check minimum message threshold
        if (messages.size() < config.minMessagesForCompaction()) {
            return CompactionResult.noCompaction(messages, originalTokens);
        }

        // Phase 1: Truncation
        CompactionResult phase1Result = truncator.compact(messages, config);
        // Phase 1 keeps the message count and returns either the original or a truncated list.
        // Phase 2 therefore makes the same minimum-count and preserve decisions on it.
        List<Map<String, Object>> afterTruncation = phase1Result.messages();

        // Phase 2: LLM summarization (always runs after truncation)
        CompactionResult phase2Result = summarizer.compact(afterTruncation, config);

        // Combine results
        if (!phase1Result.compactionPerformed() && !phase2Result.compactionPerformed()) {
            // The caller's original list is returned.
            return CompactionResult.noCompaction(messages, originalTokens);
        }

        int finalTokens = estimateTokens(phase2Result.messages());

        // When only phase 1 acted, phase 2 reports zero summarized messages and a null summary,
        // yet the overall result is a success carrying the truncated list.
        return CompactionResult.success(
            phase2Result.messages(),
            messages.size(),
            phase2Result.summarizedMessageCount(), // Summarizer's count is authoritative (phase 1 only truncates)
            originalTokens,
            finalTokens,
            phase2Result.summary()
        );
    }

    @Override
    public boolean shouldCompact(int currentTokens, int maxTokens, CompactionConfig config) {
        // This uses the same threshold rule as the interface default.
        return ContextCompactor.super.shouldCompact(currentTokens, maxTokens, config);
    }

    /**
     * Both phases estimate with the same formula, so this matches either sub-compactor.
     */
    @Override
    public int estimateTokens(List<Map<String, Object>> messages) {
        // Delegate to truncator for consistent token estimation
        return truncator.estimateTokens(messages);
    }
}
