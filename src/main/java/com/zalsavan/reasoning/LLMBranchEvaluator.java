/*
 * Scores a thought by asking an LLM to rate the goal together with the node's full thought chain
 * from 0 to 100, then scales the first number in the reply into the 0 to 1 range. No state is kept
 * between calls beyond the client.
 */
package com.zalsavan.reasoning;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uses an LLM to evaluate thought quality.
 */
class LLMBranchEvaluator implements BranchEvaluator {

    private static final String EVAL_PROMPT = """
        You are evaluating a reasoning step in a problem-solving process.

        GOAL: %s

        REASONING PATH SO FAR:
        %s

        Rate this reasoning step on a scale of 0 to 100:
        - 0-20: Completely wrong direction, introduces errors
        - 21-40: Weak reasoning, unlikely to lead to solution
        - 41-60: Acceptable but not optimal path
        - 61-80: Good progress toward the goal
        - 81-100: Excellent, very likely to lead to correct solution

        Respond with ONLY a number between 0 and 100.
        """;

    /**
     * Takes the first run of one to three digits, so a reply of "Score: 85" reads as 85 and "1000"
     * reads as 100.
     */
    private static final Pattern SCORE_PATTERN = Pattern.compile("(\\d{1,3})");

    private final LLMClient client;

    LLMBranchEvaluator(LLMClient client) {
        this.client = Objects.requireNonNull(client, "client");
    }

    @Override
    public double evaluate(Evaluable node, String goal) {
        String prompt = String.format(EVAL_PROMPT, goal, node.getThoughtChain());

        try {
            ChatResponse response = client.chat(prompt);
            String content = response.getContent().trim();

            // Parse score (0-100 normalized to 0-1)
            Matcher matcher = SCORE_PATTERN.matcher(content);
            if (matcher.find()) {
                int score = Integer.parseInt(matcher.group(1));
                // Three digits allow up to 999, so the upper clamp matters: 85 gives 0.85 and 999
                // gives 1.0.
                return Math.min(100, Math.max(0, score)) / 100.0;
            }

            // A reply with no digits, like any exception from the call or the parsing below,
            // yields the neutral 0.5.
            return 0.5; // Default neutral

        } catch (Exception e) {
            return 0.5; // Default on error
        }
    }
}
