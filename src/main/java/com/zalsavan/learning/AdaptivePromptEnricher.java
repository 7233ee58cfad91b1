package com.zalsavan.learning;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enriches prompts with learned adjustments from user feedback.
 *
 * <p>This enricher automatically loads learnings from a FeedbackLearner
 * and injects them into the system prompt, creating a continuous improvement loop.</p>
 */
public final class AdaptivePromptEnricher {

    private static final Logger log = LoggerFactory.getLogger(AdaptivePromptEnricher.class);

    private final FeedbackLearner feedbackLearner;
    private final FeedbackStore feedbackStore;

    /**
     * Volatile so a refresh on one thread is visible to readers on others. The cache is keyed only
     * on the store's count; different contents with the same count reuse the cached result.
     */
    private volatile FeedbackLearner.LearningResult cachedResult;
    private volatile int lastFeedbackCount;

    /**
     * Creates a new adaptive prompt enricher.
     *
     * @param feedbackLearner the feedback learner
     * @param feedbackStore   the feedback store
     */
    public AdaptivePromptEnricher(FeedbackLearner feedbackLearner, FeedbackStore feedbackStore) {
        this.feedbackLearner = Objects.requireNonNull(feedbackLearner, "feedbackLearner is required");
        this.feedbackStore = Objects.requireNonNull(feedbackStore, "feedbackStore is required");
        this.lastFeedbackCount = 0;
    }

    /**
     * Enriches a system prompt with learned adjustments.
     *
     * @param basePrompt the base system prompt
     * @return enriched prompt with learned adjustments appended
     */
    public String enrich(String basePrompt) {
        // A null prompt yields an empty string, not null.
        if (basePrompt == null) {
            return "";
        }

        FeedbackLearner.LearningResult result = getOrRefreshLearnings();
        // Null means no refresh has ever succeeded.
        if (result == null || !result.hasLearnings()) {
            return basePrompt;
        }

        // Collect all rules
        List<String> allRules = new ArrayList<>();
        // goodExamples are never appended, so hasLearnings() can be true from examples alone; this
        // list exists only for the emptiness check below.
        allRules.addAll(result.promptAdjustments());
        allRules.addAll(result.preferences());

        if (allRules.isEmpty()) {
            return basePrompt;
        }

        // Append rules to prompt
        StringBuilder sb = new StringBuilder(basePrompt);
        // Each section is omitted when its list is empty. One rule "Be brief" gives "\n\n---\n\n##
        // Learned Preferences\n\n### Rules\n- Be brief\n".
        sb.append("\n\n---\n\n## Learned Preferences\n");

        if (!result.promptAdjustments().isEmpty()) {
            sb.append("\n### Rules\n");
            for (String rule : result.promptAdjustments()) {
                sb.append("- ").append(rule).append("\n");
            }
        }

        if (!result.preferences().isEmpty()) {
            sb.append("\n### Preferences\n");
            for (String pref : result.preferences()) {
                sb.append("- ").append(pref).append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Gets the current learned adjustments.
     *
     * @return prompt adjustments
     */
    public List<String> getLearnedRules() {
        FeedbackLearner.LearningResult result = getOrRefreshLearnings();
        return result != null ? result.promptAdjustments() : List.of();
    }

    /**
     * Gets the current learned preferences.
     *
     * @return preferences
     */
    public List<String> getLearnedPreferences() {
        FeedbackLearner.LearningResult result = getOrRefreshLearnings();
        return result != null ? result.preferences() : List.of();
    }

    /**
     * Forces a refresh of learnings.
     */
    public void refresh() {
        try {
            // The count is stored only after learn() succeeds. If learn() throws, the old count
            // stays, so the next call retries whenever the count differs.
            this.cachedResult = feedbackLearner.learn();
            this.lastFeedbackCount = feedbackStore.count();
            log.debug("Refreshed learnings: {} adjustments, {} preferences",
                    cachedResult.promptAdjustments().size(),
                    cachedResult.preferences().size());
        } catch (Exception e) {
            // Errors are swallowed; callers keep the previous result, or null if none existed.
            log.warn("Failed to refresh learnings: {}", e.getMessage());
        }
    }

    private FeedbackLearner.LearningResult getOrRefreshLearnings() {
        // The store is queried on every call; only a count change or a missing cache triggers an
        // LLM refresh.
        int currentCount = feedbackStore.count();

        // Refresh if feedback count changed or no cache
        if (cachedResult == null || currentCount != lastFeedbackCount) {
            refresh();
        }

        return cachedResult;
    }
}
