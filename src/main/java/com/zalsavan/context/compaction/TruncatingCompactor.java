package com.zalsavan.context.compaction;

import com.zalsavan.reasoning.TokenEstimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lightweight compactor that truncates tool results and long arguments
 * without requiring an LLM call.
 *
 * <p>This compactor scans older messages and truncates:</p>
 * <ul>
 *   <li>Tool result content exceeding {@link #maxArgLength} characters</li>
 *   <li>Tool call arguments exceeding {@link #maxArgLength} characters</li>
 * </ul>
 *
 * <p>Recent messages (preserved by {@link CompactionConfig#preserveLastN()})
 * and system prompts are never truncated.</p>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * ContextCompactor compactor = new TruncatingCompactor();
 *
 * CompactionConfig config = CompactionConfig.builder()
 *     .thresholdRatio(0.7)
 *     .preserveLastN(5)
 *     .build();
 *
 * CompactionResult result = compactor.compact(messages, config);
 * }</pre>
 *
 * <p>This is used as <strong>phase 1</strong> of
 * {@link TwoPhaseCompactor} to provide a fast first phase before
 * LLM summarization.</p>
 *
 * @see ContextCompactor
 * @see CompactionConfig#thresholdRatio()
 * @see TwoPhaseCompactor
 */
public class TruncatingCompactor implements ContextCompactor {

    /** Default maximum character length for tool results and arguments. */
    public static final int DEFAULT_MAX_ARG_LENGTH = 200;

    /**
     * The marker is appended after the cut, so a truncated value is maxArgLength plus 14
     * characters.
     */
    private static final String TRUNCATION_MARKER = "...[truncated]";

    private final int maxArgLength;

    /**
     * Create a compactor with the default max arg length (200 chars).
     */
    public TruncatingCompactor() {
        this(DEFAULT_MAX_ARG_LENGTH);
    }

    /**
     * Create a compactor with a custom max arg length.
     *
     * @param maxArgLength maximum characters for tool results and arguments
     */
    public TruncatingCompactor(int maxArgLength) {
        // The limit must be positive.
        if (maxArgLength < 1) {
            throw new IllegalArgumentException("maxArgLength must be at least 1");
        }
        this.maxArgLength = maxArgLength;
    }

    @Override
    @SuppressWarnings("unchecked")
    public CompactionResult compact(List<Map<String, Object>> messages, CompactionConfig config) {
        if (messages == null || messages.isEmpty()) {
            return CompactionResult.noCompaction(List.of(), 0);
        }

        int originalTokens = estimateTokens(messages);

        // Check minimum message threshold
        if (messages.size() < config.minMessagesForCompaction()) {
            return CompactionResult.noCompaction(messages, originalTokens);
        }

        // Separate system prompt if configured
        Map<String, Object> systemPrompt = null;
        List<Map<String, Object>> conversationMessages = new ArrayList<>();

        for (Map<String, Object> msg : messages) {
            String role = stringValue(msg.get("role"));
            // Same rule as the summarizer: only the first system message is held back, and only
            // when preservation is on.
            if (config.preserveSystemPrompt() && "system".equals(role) && systemPrompt == null) {
                systemPrompt = msg;
            } else {
                conversationMessages.add(msg);
            }
        }

        // Calculate how many recent messages to preserve
        int preserveCount = Math.min(config.preserveLastN(), conversationMessages.size());
        if (preserveCount >= conversationMessages.size()) {
            return CompactionResult.noCompaction(messages, originalTokens);
        }

        // Split messages: older to truncate, recent to preserve
        int truncateBoundary = conversationMessages.size() - preserveCount;

        // Build compacted message list
        List<Map<String, Object>> result = new ArrayList<>();
        if (systemPrompt != null) {
            result.add(systemPrompt);
        }

        boolean anyTruncated = false;
        for (int i = 0; i < conversationMessages.size(); i++) {
            Map<String, Object> msg = conversationMessages.get(i);
            // Only indices below the boundary are eligible. For example, 8 conversation messages
            // with preserveLastN 3 give boundary 5, so indices 0 to 4 may be truncated and 5 to 7
            // stay verbatim.
            if (i < truncateBoundary) {
                Map<String, Object> truncated = truncateMessage(msg);
                // An identity comparison is enough because truncateMessage returns the same
                // instance when nothing changed.
                if (truncated != msg) {
                    anyTruncated = true;
                }
                result.add(truncated);
            } else {
                result.add(msg);
            }
        }

        if (!anyTruncated) {
            // The rebuilt list, which moved the system prompt to the front, is discarded here, and
            // the caller gets the original list unchanged.
            return CompactionResult.noCompaction(messages, originalTokens);
        }

        int compactedTokens = estimateTokens(result);

        // The summarized count reports every eligible message, not only the ones actually
        // shortened. The message count is unchanged, so messageReduction() is 0.
        return CompactionResult.success(
            result,
            messages.size(),
            truncateBoundary,
            originalTokens,
            compactedTokens,
            null // No summary for truncation
        );
    }

    @Override
    public int estimateTokens(List<Map<String, Object>> messages) {
        if (messages == null || messages.isEmpty()) {
            return 0;
        }
        return messages.stream()
            .mapToInt(msg -> {
                String role = stringValue(msg.get("role"));
                String content = stringValue(msg.get("content"));
                String combined = (role != null ? role : "") + (content != null ? content : "");
                // Same formula as LLMContextCompactor, so the estimates of both phases agree.
                return TokenEstimator.estimate(combined) + 1;
            })
            .sum();
    }

    /**
     * Truncate a single message's tool result content and tool call arguments.
     * Returns a copy if truncation is needed, otherwise the original.
     *
     * @param message the message to truncate
     * @return truncated copy or original if no truncation needed
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> truncateMessage(Map<String, Object> message) {
        boolean changed = false;
        // This is a shallow copy: nested maps and lists stay shared until replaced.
        Map<String, Object> copy = new HashMap<>(message);

        // Truncate tool result content (role == "tool")
        String role = stringValue(copy.get("role"));
        // Only tool-role content is shortened; assistant and user text is never cut.
        if ("tool".equals(role)) {
            String content = stringValue(copy.get("content"));
            // Content of exactly maxArgLength characters is left alone.
            if (content != null && content.length() > maxArgLength) {
                copy.put("content", truncate(content));
                changed = true;
            }
        }

        // Truncate tool call arguments
        Object toolCalls = copy.get("tool_calls");
        // An empty or non-list tool_calls value is left untouched.
        if (toolCalls instanceof List<?> callList && !callList.isEmpty()) {
            List<Object> truncatedCalls = new ArrayList<>();
            for (Object call : callList) {
                if (call instanceof Map<?, ?> callMap) {
                    Map<String, Object> truncatedCall = truncateToolCall((Map<String, Object>) callMap);
                    // Calls that are not maps are copied into the new list as they are.
                    if (truncatedCall != callMap) {
                        changed = true;
                    }
                    truncatedCalls.add(truncatedCall);
                } else {
                    truncatedCalls.add(call);
                }
            }
            // The new list replaces tool_calls only when something in the message changed;
            // untouched calls are the same objects.
            if (changed) {
                copy.put("tool_calls", truncatedCalls);
            }
        }

        // Returning the original instance tells callers nothing was truncated.
        return changed ? copy : message;
    }

    /**
     * Truncate arguments in a single tool call map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> truncateToolCall(Map<String, Object> callMap) {
        Object functionObj = callMap.get("function");
        // Handles the nested shape, where arguments sit under function.
        if (functionObj instanceof Map<?, ?> funcMap) {
            Object argsObj = funcMap.get("arguments");
            // Non-string arguments are measured through toString and, if too long, stored back as
            // a truncated String.
            String argsStr = stringValue(argsObj);
            if (argsStr != null && argsStr.length() > maxArgLength) {
                Map<String, Object> newFunc = new HashMap<>((Map<String, Object>) funcMap);
                newFunc.put("arguments", truncate(argsStr));
                Map<String, Object> newCall = new HashMap<>(callMap);
                newCall.put("function", newFunc);
                // Returning here means a flat arguments field on the same call is not checked.
                return newCall;
            }
        }

        // Also handle flat "arguments" field
        Object argsObj = callMap.get("arguments");
        String argsStr = stringValue(argsObj);
        if (argsStr != null && argsStr.length() > maxArgLength) {
            Map<String, Object> newCall = new HashMap<>(callMap);
            newCall.put("arguments", truncate(argsStr));
            return newCall;
        }

        return callMap; // No truncation needed
    }

    /**
     * Truncate a string to maxArgLength, appending a truncation marker.
     */
    private String truncate(String value) {
        if (value.length() <= maxArgLength) {
            return value;
        }
        // For example, a 250-character value with a 200 limit keeps the first 200 characters plus
        // the marker, 214 in all.
        return value.substring(0, maxArgLength) + TRUNCATION_MARKER;
    }

    private static String stringValue(Object obj) {
        return obj != null ? obj.toString() : null;
    }

    // ================================================================
    // Accessors
    // ================================================================

    /** Get the configured maximum argument length. */
    public int getMaxArgLength() {
        return maxArgLength;
    }
}
