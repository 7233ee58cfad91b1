package com.zalsavan.context.compaction;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.reasoning.TokenEstimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * LLM-powered context compactor that uses summarization.
 *
 * <p>This compactor summarizes older conversation history using the LLM,
 * while preserving recent messages intact. The strategy:</p>
 * <ol>
 *   <li>Always preserve the system prompt (if configured)</li>
 *   <li>Keep the most recent N messages intact</li>
 *   <li>Summarize older messages into a compact summary</li>
 *   <li>Replace older messages with the summary</li>
 * </ol>
 *
 * @see CompactionConfig
 * @see ContextCompactor
 */
public class LLMContextCompactor implements ContextCompactor {

    private final LLMClient llm;

    /**
     * Create a compactor with the given LLM client.
     *
     * @param llm the LLM to use for summarization
     */
    public LLMContextCompactor(LLMClient llm) {
        this.llm = llm;
    }

    @Override
    public CompactionResult compact(List<Map<String, Object>> messages, CompactionConfig config) {
        // A null input still yields an empty list, never null.
        if (messages == null || messages.isEmpty()) {
            return CompactionResult.noCompaction(List.of(), 0);
        }

        int originalTokens = estimateTokens(messages);

        // Check if we have enough messages to warrant compaction
        if (messages.size() < config.minMessagesForCompaction()) {
            // The original list is returned as is, not copied.
            return CompactionResult.noCompaction(messages, originalTokens);
        }

        // Separate system prompt if configured
        Map<String, Object> systemPrompt = null;
        List<Map<String, Object>> conversationMessages = new ArrayList<>();

        for (Map<String, Object> msg : messages) {
            String role = getRole(msg);
            // Only the first system message is set aside. Later system messages, including
            // summaries from earlier compactions, stay in the conversation and can be summarized
            // again. With preservation off, the first one is treated like any other message.
            if (config.preserveSystemPrompt() && "system".equals(role) && systemPrompt == null) {
                systemPrompt = msg;
            } else {
                conversationMessages.add(msg);
            }
        }

        // Calculate how many recent messages to preserve
        int preserveCount = Math.min(config.preserveLastN(), conversationMessages.size());
        // This holds only when preserveLastN is at least the conversation size, leaving nothing
        // older to summarize.
        if (preserveCount >= conversationMessages.size()) {
            // Nothing to compact
            return CompactionResult.noCompaction(messages, originalTokens);
        }

        // Split messages: older to summarize, recent to preserve
        int summarizeEnd = conversationMessages.size() - preserveCount;
        // These are views of conversationMessages, which is not modified afterwards. For example,
        // 12 conversation messages with preserveLastN 5 summarize indices 0 to 6 and keep 7 to 11.
        List<Map<String, Object>> toSummarize = conversationMessages.subList(0, summarizeEnd);
        List<Map<String, Object>> toPreserve = conversationMessages.subList(summarizeEnd, conversationMessages.size());

        // Generate summary
        String summary = generateSummary(toSummarize, config);
        // Without a summary the older messages would be lost, so the history is kept whole.
        if (summary == null || summary.isBlank()) {
            return CompactionResult.noCompaction(messages, originalTokens);
        }

        // Build compacted message list
        List<Map<String, Object>> compactedMessages = new ArrayList<>();
        // Output order: original system prompt, then summary, then recent messages.
        if (systemPrompt != null) {
            compactedMessages.add(systemPrompt);
        }

        // Add summary as a system message
        Map<String, Object> summaryMessage = new HashMap<>();
        summaryMessage.put("role", "system");
        summaryMessage.put("content", "[Conversation Summary]\n" + summary);
        compactedMessages.add(summaryMessage);

        // Add preserved recent messages
        compactedMessages.addAll(toPreserve);

        int compactedTokens = estimateTokens(compactedMessages);

        return CompactionResult.success(
            compactedMessages,
            messages.size(),
            toSummarize.size(),
            originalTokens,
            compactedTokens,
            summary
        );
    }

    @Override
    public int estimateTokens(List<Map<String, Object>> messages) {
        if (messages == null || messages.isEmpty()) {
            return 0;
        }
        // Role and content are concatenated and estimated together, plus 1 per message; a missing
        // role or content contributes nothing.
        return messages.stream()
            .mapToInt(msg -> {
                String role = getRole(msg);
                String content = getContent(msg);
                String combined = (role != null ? role : "") + (content != null ? content : "");
                // Add 1 token per message for formatting overhead
                return TokenEstimator.estimate(combined) + 1;
            })
            .sum();
    }

    /**
     * Generate a summary of the given messages.
     *
     * <p>When {@link CompactionConfig#toolResultPruningEnabled()} is {@code true},
     * oversized tool-result messages are pruned to a short synthetic form before
     * the LLM is asked to summarize. This keeps the summarizer prompt within
     * the LLM context budget during heavy tool-loop conversations.</p>
     */
    private String generateSummary(List<Map<String, Object>> messages, CompactionConfig config) {
        if (messages == null || messages.isEmpty()) {
            return null;
        }

        // Pruning affects only the summarizer prompt. The pruned copies never enter the compacted
        // list, because the summarized messages are replaced by the summary.
        List<Map<String, Object>> prepared = config.toolResultPruningEnabled()
                ? pruneOversizedToolResults(messages, config.toolResultPruningThreshold())
                : messages;

        // Format messages for the prompt
        String formattedMessages = prepared.stream()
            .map(msg -> String.format("[%s]: %s", getRole(msg), getContent(msg)))
            .collect(Collectors.joining("\n\n"));

        // Build prompt from template
        String prompt = config.summaryPromptTemplate()
            .replace("{messages}", formattedMessages);

        // Any failure gives null, so compact keeps the messages instead of replacing them.
        try {
            ChatResponse response = llm.chat(prompt);
            return response.getContent();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replace oversized tool-result messages with a short synthetic summary
     * before the LLM call. Non-tool messages, and tool messages whose content
     * falls under the threshold, are passed through unchanged.
     *
     * <p>A message is considered a tool result when its {@code role} equals
     * {@code "tool"} or its {@code content} starts with
     * {@code "Tool execution results:"}. Role checks are done
     * case-sensitively against the canonical lowercase constants.</p>
     */
    List<Map<String, Object>> pruneOversizedToolResults(
            List<Map<String, Object>> messages, int thresholdTokens) {
        // The output keeps the order and size of the input. Only oversized tool results are
        // copied; every other map is passed through.
        List<Map<String, Object>> out = new ArrayList<>(messages.size());
        for (Map<String, Object> msg : messages) {
            String content = getContent(msg);
            // A strict greater-than, so content estimated at exactly the threshold is kept.
            if (isToolResult(msg) && content != null
                    && TokenEstimator.estimate(content) > thresholdTokens) {
                String toolName = extractToolName(msg, content);
                // This is the character length of the original content, not its token estimate.
                int charCount = content.length();
                // Whitespace-collapsed preview of the first 100 characters; kept short so
                // it doesn't itself dominate the summarizer prompt.
                String head = content.replaceAll("\\s+", " ").trim();
                if (head.length() > 100) {
                    head = head.substring(0, 100) + "...";
                }
                // For example: "[search result: 5230 chars, first hundred characters...]".
                String synthetic = "[" + toolName + " result: " + charCount + " chars, " + head + "]";
                // The copy keeps every other key, such as tool_call_id, and leaves the caller's
                // map untouched.
                Map<String, Object> pruned = new HashMap<>(msg);
                pruned.put("content", synthetic);
                out.add(pruned);
            } else {
                out.add(msg);
            }
        }
        return out;
    }

    private static boolean isToolResult(Map<String, Object> msg) {
        Object role = msg.get("role");
        // The match is case-sensitive, so "Tool" qualifies only through the content prefix.
        if ("tool".equals(role)) return true;
        Object content = msg.get("content");
        // The prefix test applies only when content is a String.
        return content instanceof String s && s.startsWith("Tool execution results:");
    }

    private static String extractToolName(Map<String, Object> msg, String content) {
        // Preference order is tool_name, then tool_call_id, then the literal "tool".
        Object name = msg.get("tool_name");
        if (name instanceof String s && !s.isEmpty()) return s;
        Object toolCallId = msg.get("tool_call_id");
        if (toolCallId instanceof String s && !s.isEmpty()) return s;
        return "tool";
    }

    /**
     * An absent key gives null, which the summary prompt formats as the text null.
     */
    private String getRole(Map<String, Object> message) {
        Object role = message.get("role");
        return role != null ? role.toString() : null;
    }

    private String getContent(Map<String, Object> message) {
        Object content = message.get("content");
        return content != null ? content.toString() : null;
    }
}
