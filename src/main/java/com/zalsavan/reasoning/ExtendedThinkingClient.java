package com.zalsavan.reasoning;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extended thinking client for deep reasoning tasks.
 *
 * <p>Emulates Claude's extended thinking mode by:
 * <ul>
 *   <li>Prompting with explicit thinking instructions</li>
 *   <li>Extracting thinking blocks from responses</li>
 *   <li>Managing thinking token budgets</li>
 * </ul>
 *
 * <p>Example:
 * <pre>{@code
 * ExtendedThinkingClient client = ExtendedThinkingClient.builder()
 *     .anthropic(anthropicClient)
 *     .thinkingBudget(10000)
 *     .build();
 *
 * ThinkingResult result = client.think(
 *     "Solve this complex equation...",
 *     Optional.of("You are a mathematics expert.")
 * );
 *
 * System.out.println("Answer: " + result.getFinalAnswer());
 * System.out.println("Thinking: " + result.getThinkingProcess());
 * }</pre>
 */
public class ExtendedThinkingClient {
    private static final Logger log = LoggerFactory.getLogger(ExtendedThinkingClient.class);

    /**
     * The single %s receives the problem as a format argument, so percent signs in the problem are
     * literal. Any other % added to this template must be escaped as %%.
     */
    private static final String THINKING_PROMPT = """
        You are an expert at solving complex problems through careful step-by-step reasoning.

        Before providing your final answer, think through the problem thoroughly:
        1. Understand what is being asked
        2. Break down the problem into components
        3. Consider different approaches
        4. Work through each step carefully
        5. Verify your reasoning

        <thinking>
        [Your detailed thinking process here]
        </thinking>

        <answer>
        [Your final answer here]
        </answer>

        Problem: %s
        """;

    /**
     * The reluctant .*? stops each block at its first closing tag, and DOTALL lets it span lines.
     * Tags are matched in any letter case.
     */
    private static final Pattern THINKING_BLOCK_PATTERN = Pattern.compile(
        "<thinking>(.*?)</thinking>",
        Pattern.DOTALL | Pattern.CASE_INSENSITIVE
    );

    private static final Pattern ANSWER_BLOCK_PATTERN = Pattern.compile(
        "<answer>(.*?)</answer>",
        Pattern.DOTALL | Pattern.CASE_INSENSITIVE
    );

    private final LLMClient anthropic;
    private final int thinkingBudget;
    private final boolean extractThinking;

    private ExtendedThinkingClient(Builder builder) {
        // build() fails here if no client was set.
        this.anthropic = Objects.requireNonNull(builder.anthropic, "anthropic");
        // The budget only appears in the instruction text; no token limit is passed to chat.
        this.thinkingBudget = builder.thinkingBudget;
        this.extractThinking = builder.extractThinking;
    }

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Think about a problem with extended reasoning.
     *
     * @param problem the problem to solve
     * @param systemPrompt optional system prompt
     * @return result with thinking process and final answer
     */
    public ThinkingResult think(String problem, Optional<String> systemPrompt) {
        Objects.requireNonNull(problem, "problem");

        log.debug("Starting extended thinking for problem of length {}", problem.length());

        String prompt = String.format(THINKING_PROMPT, problem);

        // The caller's system prompt comes first and the thinking instructions follow after a
        // blank line. Without a caller prompt, the instructions are sent alone.
        String fullSystemPrompt = systemPrompt
            .map(sp -> sp + "\n\n" + getThinkingInstructions())
            .orElse(getThinkingInstructions());

        try {
            ChatResponse response = anthropic.chat(
                prompt,
                Optional.of(fullSystemPrompt),
                Optional.empty(),
                Optional.empty()
            );

            return parseThinkingResponse(response.getContent());

        } catch (Exception e) {
            log.error("Extended thinking failed", e);
            return ThinkingResult.builder()
                .thinkingProcess("")
                .finalAnswer("Extended thinking failed: " + e.getMessage())
                .build();
        }
    }

    /**
     * Think about a problem without a system prompt.
     */
    public ThinkingResult think(String problem) {
        return think(problem, Optional.empty());
    }

    /**
     * Think with conversation history.
     *
     * @param problem the current problem
     * @param history previous conversation
     * @return thinking result
     */
    public ThinkingResult thinkWithHistory(
            String problem,
            List<Map<String, Object>> history
    ) {
        // Unlike think, there is no null check and no catch, so failures from chat propagate. A
        // null problem is formatted as the text "null", and Optional.of throws on null history.
        String prompt = String.format(THINKING_PROMPT, problem);

        ChatResponse response = anthropic.chat(
            prompt,
            Optional.of(getThinkingInstructions()),
            Optional.of(history),
            Optional.empty()
        );

        return parseThinkingResponse(response.getContent());
    }

    /**
     * Get thinking instructions based on budget.
     */
    private String getThinkingInstructions() {
        return String.format("""
            You have a thinking budget of %d tokens. Use this budget to think through problems carefully.
            Always show your reasoning process inside <thinking> tags.
            Then provide your final answer inside <answer> tags.
            """,
            thinkingBudget
        );
    }

    /**
     * Parse the response to extract thinking and answer blocks.
     */
    private ThinkingResult parseThinkingResponse(String response) {
        String thinkingProcess = "";
        String finalAnswer;

        // Extract thinking blocks
        List<String> thinkingBlocks = new ArrayList<>();
        Matcher thinkingMatcher = THINKING_BLOCK_PATTERN.matcher(response);
        while (thinkingMatcher.find()) {
            // Every thinking block is kept, trimmed, and later joined with blank lines between
            // them.
            thinkingBlocks.add(thinkingMatcher.group(1).trim());
        }

        if (!thinkingBlocks.isEmpty()) {
            thinkingProcess = String.join("\n\n", thinkingBlocks);
        }

        // Extract answer block
        Matcher answerMatcher = ANSWER_BLOCK_PATTERN.matcher(response);
        // Only the first answer block is used; later ones are ignored.
        if (answerMatcher.find()) {
            finalAnswer = answerMatcher.group(1).trim();
        } else {
            // If no answer block, remove thinking blocks from response
            finalAnswer = THINKING_BLOCK_PATTERN.matcher(response).replaceAll("").trim();
        }

        // Estimate token counts
        int thinkingTokens = estimateTokens(thinkingProcess);
        int outputTokens = estimateTokens(finalAnswer);

        return ThinkingResult.builder()
            .thinkingProcess(thinkingProcess)
            .finalAnswer(finalAnswer)
            .thinkingTokens(thinkingTokens)
            .outputTokens(outputTokens)
            .thinkingBlocks(thinkingBlocks)
            .build();
    }

    /**
     * Rough token estimation (4 chars per token).
     */
    private int estimateTokens(String text) {
        if (text == null || text.isBlank()) {
            return 0;
        }
        // Integer division at 4 chars per token, e.g. 10 chars gives 2. Non-blank text shorter
        // than 4 chars also gives 0.
        return text.length() / 4;
    }

    /**
     * Get the underlying Anthropic client.
     */
    public LLMClient getAnthropicClient() {
        return anthropic;
    }

    /**
     * Get the thinking budget.
     */
    public int getThinkingBudget() {
        return thinkingBudget;
    }

    /**
     * Builder for ExtendedThinkingClient.
     */
    public static final class Builder {
        private LLMClient anthropic;
        private int thinkingBudget = 10000;
        private boolean extractThinking = true;

        private Builder() {}

        public Builder anthropic(LLMClient anthropic) {
            this.anthropic = anthropic;
            return this;
        }

        public Builder thinkingBudget(int budget) {
            // Budgets must be at least 100; the default 10000 applies only if this is never
            // called.
            if (budget < 100) {
                throw new IllegalArgumentException("thinkingBudget must be >= 100");
            }
            this.thinkingBudget = budget;
            return this;
        }

        public Builder extractThinking(boolean extract) {
            this.extractThinking = extract;
            return this;
        }

        public ExtendedThinkingClient build() {
            return new ExtendedThinkingClient(this);
        }
    }
}
