package com.zalsavan.context.compaction;

import java.util.List;
import java.util.Map;

/**
 * Result of a context compaction operation.
 *
 * <p>Contains the compacted message history along with metadata about
 * what was compacted and statistics about the operation.</p>
 *
 * @param messages the compacted message list
 * @param originalMessageCount number of messages before compaction
 * @param compactedMessageCount number of messages after compaction
 * @param summarizedMessageCount number of messages that were summarized
 * @param originalTokens estimated tokens before compaction
 * @param compactedTokens estimated tokens after compaction
 * @param summary the generated summary (null if no summarization performed)
 * @param compactionPerformed whether compaction was actually performed
 */
public record CompactionResult(
    List<Map<String, Object>> messages,
    int originalMessageCount,
    int compactedMessageCount,
    int summarizedMessageCount,
    int originalTokens,
    int compactedTokens,
    String summary,
    boolean compactionPerformed
) {

    /**
     * Create a no-op result indicating compaction was not needed.
     *
     * @param messages the original messages (unchanged)
     * @param tokens the estimated token count
     * @return result with compactionPerformed=false
     */
    public static CompactionResult noCompaction(List<Map<String, Object>> messages, int tokens) {
        // Counts and token figures are equal, so tokenReductionRatio() and messageReduction() both
        // report 0. messages must be non-null because its size is read.
        return new CompactionResult(
            messages,
            messages.size(),
            messages.size(),
            0,
            tokens,
            tokens,
            null,
            false
        );
    }

    /**
     * Create a result indicating successful compaction.
     *
     * @param compactedMessages the compacted message list
     * @param originalCount original message count
     * @param summarizedCount number of messages summarized
     * @param originalTokens original token estimate
     * @param compactedTokens compacted token estimate
     * @param summary the generated summary
     * @return result with compactionPerformed=true
     */
    public static CompactionResult success(
            List<Map<String, Object>> compactedMessages,
            int originalCount,
            int summarizedCount,
            int originalTokens,
            int compactedTokens,
            String summary) {
        // compactedMessageCount is derived from the list itself. summary may be null, as it is for
        // truncation-only compaction.
        return new CompactionResult(
            compactedMessages,
            originalCount,
            compactedMessages.size(),
            summarizedCount,
            originalTokens,
            compactedTokens,
            summary,
            true
        );
    }

    /**
     * Calculate the token reduction ratio.
     *
     * @return ratio of tokens saved (0.0 = no reduction, 1.0 = complete reduction)
     */
    public double tokenReductionRatio() {
        // This guard avoids a zero division, so an empty input reports 0 instead of NaN. Otherwise
        // 1000 tokens compacted to 400 gives 0.6, and a result larger than the original gives a
        // negative ratio.
        if (originalTokens == 0) return 0;
        return 1.0 - ((double) compactedTokens / originalTokens);
    }

    /**
     * Get the number of messages removed by compaction.
     */
    public int messageReduction() {
        // This is 0 for truncation-only compaction, because that keeps every message.
        return originalMessageCount - compactedMessageCount;
    }
}
