package com.zalsavan.reasoning;

import java.util.Locale;

/**
 * Heuristic-based evaluator that doesn't use LLM calls.
 * Uses simple heuristics like length, keywords, and depth.
 */
class HeuristicBranchEvaluator implements BranchEvaluator {

    private static final String[] POSITIVE_INDICATORS = {
        "therefore", "thus", "because", "since", "step", "first", "second", "third",
        "next", "finally", "solution", "answer", "result", "conclude"
    };

    private static final String[] NEGATIVE_INDICATORS = {
        "don't know", "unsure", "unclear", "confused", "maybe", "perhaps", "might", "possibly"
    };

    @Override
    public double evaluate(Evaluable node, String goal) {
        // Lower-cased with Locale.ROOT so matching ignores case whatever the default locale is.
        String thought = node.getThought().toLowerCase(Locale.ROOT);

        // Example: a 150-char thought containing "therefore" and "maybe" at depth 2 scores 0.5 +
        // 0.1 + 0.05 - 0.1 - 0.04 = 0.51.
        double score = 0.5; // Start neutral

        // Length heuristic: more detailed = better
        if (thought.length() > 100) score += 0.1;
        // The bonuses stack, so a thought over 200 chars gains 0.15 in total.
        if (thought.length() > 200) score += 0.05;

        // Positive indicators
        for (String indicator : POSITIVE_INDICATORS) {
            // Substring test, counted once per indicator no matter how often it occurs.
            if (thought.contains(indicator)) {
                score += 0.05;
            }
        }

        // Negative indicators
        for (String indicator : NEGATIVE_INDICATORS) {
            if (thought.contains(indicator)) {
                score -= 0.1;
            }
        }

        // Depth penalty
        score -= (node.getDepth() * 0.02);

        // Clamp to valid range
        return Math.min(1.0, Math.max(0.0, score));
    }
}
