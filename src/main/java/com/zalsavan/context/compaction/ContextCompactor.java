package com.zalsavan.context.compaction;

import java.util.List;
import java.util.Map;

/**
 * Interface for context compaction strategies.
 *
 * <p>Context compaction reduces the size of conversation history when it grows too large
 * for the LLM's context window. Different implementations can use various strategies
 * like summarization, pruning, or hybrid approaches.</p>
 *
 * <h3>Implementation Notes</h3>
 * <ul>
 *   <li>Implementations should preserve conversation coherence</li>
 *   <li>System prompts should generally be preserved</li>
 *   <li>Recent messages are usually kept intact for context continuity</li>
 * </ul>
 *
 * @see CompactionConfig for configuration options
 * @see LLMContextCompactor for LLM-powered summarization
 */
public interface ContextCompactor {

    /**
     * Compact the given message history to reduce token usage.
     *
     * <p>The compaction strategy depends on the implementation, but generally:</p>
     * <ol>
     *   <li>System prompt is preserved</li>
     *   <li>Recent messages (below threshold) are kept intact</li>
     *   <li>Older messages are summarized</li>
     *   <li>Tool results may be pruned or summarized</li>
     * </ol>
     *
     * @param messages the original message history
     * @param config compaction configuration
     * @return the compaction result with compacted messages
     */
    CompactionResult compact(List<Map<String, Object>> messages, CompactionConfig config);

    /**
     * Check if compaction is needed based on current token count.
     *
     * @param currentTokens estimated current token count
     * @param maxTokens maximum available tokens (context window)
     * @param config compaction configuration
     * @return true if compaction should be performed
     */
    default boolean shouldCompact(int currentTokens, int maxTokens, CompactionConfig config) {
        // The double cast avoids integer division: 8000 of 10000 gives 0.8, which meets the
        // default 0.80. With maxTokens 0, a positive count gives Infinity and compacts, while 0/0
        // gives NaN and does not.
        double ratio = (double) currentTokens / maxTokens;
        // Uses greater-than-or-equal, so reaching the threshold exactly triggers compaction.
        return ratio >= config.thresholdRatio();
    }

    /**
     * Estimate the token count for a message list.
     *
     * @param messages the messages to estimate
     * @return estimated token count
     */
    int estimateTokens(List<Map<String, Object>> messages);
}
