package com.zalsavan.reasoning;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes queries to the appropriate model based on reasoning requirements.
 *
 * <p>Analyzes query complexity to determine if reasoning capabilities are needed:
 * <ul>
 *   <li>Mathematical problems</li>
 *   <li>Multi-step logical reasoning</li>
 *   <li>Code analysis/generation</li>
 *   <li>Formal proofs</li>
 *   <li>Complex analysis tasks</li>
 * </ul>
 *
 * <p>Example:
 * <pre>{@code
 * ReasoningRouter router = ReasoningRouter.builder()
 *     .reasoningModel(openAiO1)         // For complex reasoning
 *     .standardModel(claudeSonnet)      // For simpler queries
 *     .threshold(0.5)                   // Complexity score threshold
 *     .build();
 *
 * // Automatically routes to appropriate model
 * ChatResponse response = router.chat(
 *     "Prove by induction that the sum of first n integers is n(n+1)/2",
 *     Optional.empty(),
 *     Optional.empty(),
 *     Optional.empty()
 * );
 * }</pre>
 */
public class ReasoningRouter implements LLMClient {
    private static final Logger log = LoggerFactory.getLogger(ReasoningRouter.class);

    /**
     * Each pattern is searched unanchored in the original query and adds 0.15 at most once. Short
     * alternatives match inside words: "log" in "blog", "sin" in "using", "tan" in "standard",
     * "plan" in "explanation". Without DOTALL, ".*" does not cross line breaks.
     */
    private static final List<Pattern> REASONING_PATTERNS = List.of(
        // Mathematical
        Pattern.compile("(?i)prove|proof|theorem|lemma"),
        Pattern.compile("(?i)step[s]?\\s+by\\s+step"),
        Pattern.compile("(?i)derive|derivation"),
        Pattern.compile("(?i)solve.*equation|calculate.*integral"),

        // Algorithmic
        Pattern.compile("(?i)algorithm|implement.*function|design.*system"),
        Pattern.compile("(?i)analyze.*complexity|big[\\s-]?o"),

        // Logical
        Pattern.compile("(?i)if.*then.*else|logical.*consequence"),
        Pattern.compile("(?i)optimize|minimize|maximize"),
        Pattern.compile("(?i)plan|strategy|approach.*to"),

        // Analytical
        Pattern.compile("(?i)why.*works|explain.*reasoning"),
        Pattern.compile("\\d+\\s*[+\\-*/^]\\s*\\d+.*="),  // Complex calculations
        Pattern.compile("(?i)sqrt|log|sin|cos|tan|derivative|integral")
    );

    private static final Set<String> REASONING_KEYWORDS = Set.of(
        "prove", "proof", "theorem", "derive", "calculate", "solve",
        "algorithm", "complexity", "optimize", "analyze", "reason",
        "logic", "mathematical", "formal", "induction", "deduction",
        "hypothesis", "conclusion", "therefore", "hence", "thus"
    );

    private final LLMClient reasoningModel;
    private final LLMClient standardModel;
    private final double threshold;
    private final boolean alwaysReason;

    private ReasoningRouter(Builder builder) {
        // Both models must be set before build().
        this.reasoningModel = Objects.requireNonNull(builder.reasoningModel, "reasoningModel");
        this.standardModel = Objects.requireNonNull(builder.standardModel, "standardModel");
        this.threshold = builder.threshold;
        this.alwaysReason = builder.alwaysReason;
    }

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Calculate reasoning requirement score for a query.
     *
     * @param query the query text
     * @return score between 0 and 1 (higher = needs reasoning model)
     */
    public double calculateReasoningScore(String query) {
        if (query == null || query.isBlank()) {
            return 0.0;
        }

        double score = 0.0;
        String lowerQuery = query.toLowerCase(Locale.ROOT);

        // Pattern matching (each match adds to score)
        for (Pattern pattern : REASONING_PATTERNS) {
            // Example: the class example query matches only the proof pattern (0.15) and the
            // keywords "prove" and "induction" (0.2). It totals 0.35, below the default threshold
            // of 0.5.
            if (pattern.matcher(query).find()) {
                score += 0.15;
            }
        }

        // Keyword presence
        // Split on non-word characters, so "induction," still counts as a keyword.
        String[] words = lowerQuery.split("\\W+");
        int keywordCount = 0;
        for (String word : words) {
            if (REASONING_KEYWORDS.contains(word)) {
                keywordCount++;
            }
        }
        // Capped at 0.3, so keywords beyond the third add nothing.
        score += Math.min(0.3, keywordCount * 0.1);

        // Length indicator (longer queries often more complex)
        if (query.length() > 200) {
            score += 0.1;
        }
        if (query.length() > 500) {
            score += 0.1;
        }

        // Question complexity indicators
        if (query.contains("?") && (lowerQuery.contains("how") || lowerQuery.contains("why"))) {
            score += 0.1;
        }

        // Multiple numbers suggest calculation
        if (Pattern.compile("\\d{2,}").matcher(query).find()) {
            score += 0.05;
        }

        // The raw sum can exceed 1 and is capped here.
        return Math.min(1.0, score);
    }

    /**
     * Select the appropriate model for a query.
     *
     * @param query the query text
     * @return the selected model
     */
    public LLMClient selectModel(String query) {
        // Skips scoring entirely, so threshold has no effect.
        if (alwaysReason) {
            return reasoningModel;
        }

        double score = calculateReasoningScore(query);
        log.debug("Reasoning score for query: {} (threshold: {})", score, threshold);

        // Inclusive, so a score equal to the threshold goes to the reasoning model, and threshold
        // 0 sends every query there.
        if (score >= threshold) {
            log.debug("Routing to reasoning model: {}", reasoningModel.getModel());
            return reasoningModel;
        }

        log.debug("Routing to standard model: {}", standardModel.getModel());
        return standardModel;
    }

    @Override
    public String getModel() {
        return "reasoning-router";
    }

    @Override
    public float getTemperature() {
        // Temperature and max tokens report the standard model's settings even when a call is
        // routed to the reasoning model.
        return standardModel.getTemperature();
    }

    @Override
    public Optional<Integer> getMaxTokens() {
        return standardModel.getMaxTokens();
    }

    @Override
    public ChatResponse chat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools
    ) {
        // Routing looks only at the current message, not the system prompt or history. A null or
        // blank message scores 0.0.
        LLMClient selected = selectModel(message);
        return selected.chat(message, systemPrompt, history, tools);
    }

    @Override
    public Stream<String> streamChat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools
    ) {
        LLMClient selected = selectModel(message);
        return selected.streamChat(message, systemPrompt, history, tools);
    }

    /**
     * Get the reasoning model.
     */
    public LLMClient getReasoningModel() {
        return reasoningModel;
    }

    /**
     * Get the standard model.
     */
    public LLMClient getStandardModel() {
        return standardModel;
    }

    /**
     * Get the threshold.
     */
    public double getThreshold() {
        return threshold;
    }

    public static final class Builder {
        private LLMClient reasoningModel;
        private LLMClient standardModel;
        private double threshold = 0.5;
        private boolean alwaysReason = false;

        private Builder() {}

        public Builder reasoningModel(LLMClient model) {
            this.reasoningModel = model;
            return this;
        }

        public Builder standardModel(LLMClient model) {
            this.standardModel = model;
            return this;
        }

        public Builder threshold(double threshold) {
            // Both bounds are inclusive.
            if (threshold < 0 || threshold > 1) {
                throw new IllegalArgumentException("threshold must be between 0 and 1");
            }
            this.threshold = threshold;
            return this;
        }

        public Builder alwaysReason(boolean always) {
            this.alwaysReason = always;
            return this;
        }

        public ReasoningRouter build() {
            return new ReasoningRouter(this);
        }
    }
}
