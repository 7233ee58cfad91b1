/*
 * Turns stored feedback into text that can be added to future prompts. Feedback enters through
 * recordFeedback into the shared FeedbackStore. learn then reads every stored item and, once there
 * are at least minFeedbackForLearning of them, runs each configured strategy. Corrections and
 * negatives go to the LLM in one prompt whose RULE lines become prompt adjustments; preferences
 * and corrections go in a second prompt whose PREFERENCE lines become preferences; positive
 * comments are copied as examples without an LLM call. Nothing is cached here: each learn call
 * recomputes from the whole store and returns an immutable LearningResult.
 */
package com.zalsavan.learning;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Learns from user feedback to improve agent responses.
 *
 * <p>The FeedbackLearner uses an LLM to analyze accumulated feedback and
 * generate learnings that can be injected into future prompts.</p>
 *
 * <h3>Learning Strategies:</h3>
 * <ul>
 *   <li><b>PROMPT_ADJUSTMENT</b> - Generate rules to add to system prompt</li>
 *   <li><b>EXAMPLE_COLLECTION</b> - Collect good response examples</li>
 *   <li><b>PREFERENCE_LEARNING</b> - Learn user preferences</li>
 * </ul>
 */
public final class FeedbackLearner {

    private static final Logger log = LoggerFactory.getLogger(FeedbackLearner.class);

    /**
     * The %s receives the joined feedback lines as a String.format argument, so a percent sign
     * inside feedback text is copied literally; the RULE: prefix asked for here is the tag
     * parseTaggedLines looks for.
     */
    private static final String PROMPT_ADJUSTMENT_TEMPLATE =
            "Analyze the following user feedback on an AI assistant's outputs.\n" +
            "Extract actionable rules for improving future responses.\n\n" +
            "Feedback items:\n%s\n\n" +
            "Provide concise rules (one per line) that should be added to the system prompt.\n" +
            "Format each rule as: RULE: [the rule]\n";

    private static final String PREFERENCE_TEMPLATE =
            "Analyze the following user feedback and extract user preferences.\n\n" +
            "Feedback items:\n%s\n\n" +
            "Provide preferences (one per line).\n" +
            "Format each as: PREFERENCE: [the preference]\n";

    private final LLMClient llm;
    private final FeedbackStore feedbackStore;
    private final List<LearningStrategy> strategies;
    private final int minFeedbackForLearning;

    private FeedbackLearner(Builder builder) {
        this.llm = Objects.requireNonNull(builder.llm, "llm is required");
        this.feedbackStore = Objects.requireNonNull(builder.feedbackStore, "feedbackStore is required");
        // Copying fixes the strategy set at build time, so later changes to the caller's list have
        // no effect; List.copyOf rejects a null list or null elements.
        this.strategies = List.copyOf(builder.strategies);
        // Not range-checked: with zero and an empty store, learn passes the threshold, makes no
        // LLM call and returns empty lists.
        this.minFeedbackForLearning = builder.minFeedbackForLearning;
    }

    /**
     * Records user feedback.
     *
     * @param feedback the feedback to record
     */
    public void recordFeedback(Feedback feedback) {
        Objects.requireNonNull(feedback);
        // Saving changes the store count, which AdaptivePromptEnricher compares to decide when to
        // call learn again.
        feedbackStore.save(feedback);
        log.debug("Recorded {} feedback: {}", feedback.type(), feedback.content());
    }

    /**
     * Analyzes accumulated feedback and generates learnings.
     *
     * @return learning result with prompt adjustments
     */
    public LearningResult learn() {
        List<Feedback> allFeedback = feedbackStore.getAll();

        // With the default threshold of 3, a store holding two items returns
        // LearningResult.empty(), whose feedbackAnalyzed is 0 rather than 2.
        if (allFeedback.size() < minFeedbackForLearning) {
            log.debug("Not enough feedback ({}/{}) for learning",
                    allFeedback.size(), minFeedbackForLearning);
            return LearningResult.empty();
        }

        List<String> promptAdjustments = new ArrayList<>();
        List<String> preferences = new ArrayList<>();
        List<String> examples = new ArrayList<>();

        if (strategies.contains(LearningStrategy.PROMPT_ADJUSTMENT)) {
            // CORRECTION items feed both this rule prompt and the preference prompt below, so one
            // correction can yield both a rule and a preference, and learn makes up to two LLM
            // calls in that order.
            List<Feedback> corrections = allFeedback.stream()
                    .filter(f -> f.type() == FeedbackType.CORRECTION ||
                                 f.type() == FeedbackType.NEGATIVE)
                    .toList();

            if (!corrections.isEmpty()) {
                promptAdjustments.addAll(extractRules(corrections));
            }
        }

        if (strategies.contains(LearningStrategy.PREFERENCE_LEARNING)) {
            List<Feedback> prefs = allFeedback.stream()
                    .filter(f -> f.type() == FeedbackType.PREFERENCE ||
                                 f.type() == FeedbackType.CORRECTION)
                    .toList();

            if (!prefs.isEmpty()) {
                preferences.addAll(extractPreferences(prefs));
            }
        }

        if (strategies.contains(LearningStrategy.EXAMPLE_COLLECTION)) {
            // Positive items with null content, as from thumbsUp(null), are skipped; other
            // positive comments are kept verbatim in store order.
            allFeedback.stream()
                    .filter(f -> f.type() == FeedbackType.POSITIVE && f.content() != null)
                    .map(Feedback::content)
                    .forEach(examples::add);
        }

        return new LearningResult(promptAdjustments, preferences, examples, allFeedback.size());
    }

    private List<String> extractRules(List<Feedback> feedbacks) {
        String feedbackText = feedbacks.stream()
                .map(f -> "- [" + f.type() + "] " + f.content())
                .collect(Collectors.joining("\n"));

        String prompt = String.format(PROMPT_ADJUSTMENT_TEMPLATE, feedbackText);

        try {
            ChatResponse response = llm.chat(prompt);
            // Any failure, including a null response content, is logged and rethrown, so learn()
            // fails rather than report no rules, and AdaptivePromptEnricher keeps its last result.
            return parseTaggedLines(response.getContent(), "RULE");
        } catch (Exception e) {
            log.warn("Failed to extract rules: {}", e.getMessage());
            throw e;
        }
    }

    private List<String> extractPreferences(List<Feedback> feedbacks) {
        String feedbackText = feedbacks.stream()
                .map(f -> "- " + f.content())
                .collect(Collectors.joining("\n"));

        String prompt = String.format(PREFERENCE_TEMPLATE, feedbackText);

        try {
            ChatResponse response = llm.chat(prompt);
            return parseTaggedLines(response.getContent(), "PREFERENCE");
        } catch (Exception e) {
            // Rethrown like a rule failure, so learned preferences are not replaced by none.
            log.warn("Failed to extract preferences: {}", e.getMessage());
            throw e;
        }
    }

    private List<String> parseTaggedLines(String text, String tag) {
        List<String> results = new ArrayList<>();
        String prefix = tag + ":";

        for (String line : text.split("\n")) {
            String trimmed = line.trim();
            // The tag match ignores case and surrounding spaces, so "  rule:  Be brief " yields
            // "Be brief"; the colon is required, so "RULES: x" is not taken, and a bare "RULE:"
            // line is dropped as empty. Trimming also strips a trailing \r left by the \n split.
            if (trimmed.toUpperCase(Locale.ROOT).startsWith(prefix.toUpperCase(Locale.ROOT))) {
                String value = trimmed.substring(prefix.length()).trim();
                if (!value.isEmpty()) {
                    results.add(value);
                }
            }
        }

        return results;
    }

    /**
     * Creates a new builder.
     *
     * @return new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Result of learning analysis.
     *
     * @param promptAdjustments rules to add to system prompt
     * @param preferences       user preferences
     * @param goodExamples      examples of good responses
     * @param feedbackAnalyzed  number of feedback items analyzed
     */
    public record LearningResult(
        List<String> promptAdjustments,
        List<String> preferences,
        List<String> goodExamples,
        int feedbackAnalyzed
    ) {
        public LearningResult {
            // The copies make the result immutable and reject null lists or elements, so one
            // cached result can be handed to several callers.
            promptAdjustments = List.copyOf(promptAdjustments);
            preferences = List.copyOf(preferences);
            goodExamples = List.copyOf(goodExamples);
        }

        public static LearningResult empty() {
            return new LearningResult(List.of(), List.of(), List.of(), 0);
        }

        /**
         * Examples alone count as learnings, although AdaptivePromptEnricher appends only
         * adjustments and preferences.
         */
        public boolean hasLearnings() {
            return !promptAdjustments.isEmpty() || !preferences.isEmpty() || !goodExamples.isEmpty();
        }
    }

    /**
     * Builder for FeedbackLearner.
     */
    public static final class Builder {
        private LLMClient llm;
        private FeedbackStore feedbackStore;
        /**
         * By default all three strategies run; strategies() replaces this set rather than adding
         * to it.
         */
        private List<LearningStrategy> strategies = List.of(
                LearningStrategy.PROMPT_ADJUSTMENT,
                LearningStrategy.PREFERENCE_LEARNING,
                LearningStrategy.EXAMPLE_COLLECTION
        );
        private int minFeedbackForLearning = 3;

        private Builder() {}

        public Builder llm(LLMClient llm) { this.llm = llm; return this; }
        public Builder feedbackStore(FeedbackStore store) { this.feedbackStore = store; return this; }
        public Builder strategies(List<LearningStrategy> strategies) { this.strategies = strategies; return this; }
        public Builder minFeedbackForLearning(int min) { this.minFeedbackForLearning = min; return this; }

        public FeedbackLearner build() {
            return new FeedbackLearner(this);
        }
    }
}
