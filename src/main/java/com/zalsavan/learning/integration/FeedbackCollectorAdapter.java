package com.zalsavan.learning.integration;

import com.zalsavan.feedback.FeedbackCollector;
import com.zalsavan.learning.AdaptivePromptEnricher;
import com.zalsavan.learning.Feedback;
import com.zalsavan.learning.FeedbackStore;
import com.zalsavan.learning.FeedbackType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Default {@link FeedbackCollector} that stores feedback in local memory.
 *
 * <p>Stores all feedback in a {@link FeedbackStore} (in-memory by default).
 * Can be wired to an {@link AdaptivePromptEnricher}, whose learned preferences
 * and rules take precedence over the stored feedback.
 */
final class FeedbackCollectorAdapter implements FeedbackCollector {

    private final String agentId;
    private final FeedbackStore feedbackStore;
    /**
     * Volatile so an enricher set after construction is seen by other threads; readers copy it to
     * a local once before use.
     */
    private volatile AdaptivePromptEnricher enricher;

    /**
     * Creates an adapter with an in-memory feedback store.
     *
     * @param agentId the agent identifier
     */
    FeedbackCollectorAdapter(String agentId) {
        this.agentId = Objects.requireNonNull(agentId, "agentId cannot be null");
        // Every adapter built this way gets a separate store, so getFeedbackCount covers only this
        // adapter's feedback.
        this.feedbackStore = FeedbackStore.inMemory();
    }

    /**
     * Creates an adapter with a custom feedback store.
     *
     * @param agentId the agent identifier
     * @param feedbackStore the store for feedback persistence
     */
    FeedbackCollectorAdapter(String agentId, FeedbackStore feedbackStore) {
        this.agentId = Objects.requireNonNull(agentId, "agentId cannot be null");
        this.feedbackStore = Objects.requireNonNull(feedbackStore, "feedbackStore cannot be null");
    }

    /**
     * Sets an adaptive prompt enricher.
     * When set, learned preferences and rules are read from the enricher first.
     *
     * @param enricher the enricher to wire
     */
    void setEnricher(AdaptivePromptEnricher enricher) {
        // Null is accepted and makes both getters fall back to stored feedback.
        this.enricher = enricher;
    }

    /**
     * Creates an adapter with a custom feedback store and enricher.
     *
     * @param agentId the agent identifier
     * @param feedbackStore the store for feedback persistence
     * @param enricher the prompt enricher supplying learned preferences and rules
     */
    FeedbackCollectorAdapter(String agentId, FeedbackStore feedbackStore, AdaptivePromptEnricher enricher) {
        this.agentId = Objects.requireNonNull(agentId, "agentId cannot be null");
        this.feedbackStore = Objects.requireNonNull(feedbackStore, "feedbackStore cannot be null");
        this.enricher = enricher;
    }

    @Override
    public void recordToolOutcome(ToolOutcome outcome) {
        Objects.requireNonNull(outcome, "outcome cannot be null");

        // Map outcome to feedback type
        FeedbackType type = outcome.success() ? FeedbackType.POSITIVE : FeedbackType.NEGATIVE;
        // A null error shows as "unknown error" in the content but is left out of the metadata.
        String content = outcome.success()
                ? String.format("Tool '%s' succeeded in %dms", outcome.toolName(), outcome.latencyMs())
                : String.format("Tool '%s' failed: %s", outcome.toolName(),
                        outcome.error() != null ? outcome.error() : "unknown error");

        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("source", "tool_outcome");
        metadata.put("toolName", outcome.toolName());
        metadata.put("success", outcome.success());
        metadata.put("latencyMs", outcome.latencyMs());
        metadata.put("agentId", agentId);
        if (outcome.error() != null) {
            metadata.put("error", outcome.error());
        }

        Feedback feedback = new Feedback(null, type, content, null, null, metadata);
        feedbackStore.save(feedback);
    }

    @Override
    public void recordUserFeedback(String type, String content, Map<String, Object> metadata) {
        // Only type is required; content is stored as given, null included.
        Objects.requireNonNull(type, "type cannot be null");

        // Runs before anything is saved, so an unknown type throws IllegalArgumentException and
        // stores nothing.
        FeedbackType feedbackType = mapFeedbackType(type);

        // agentId goes in first, so a caller key named "agentId" replaces it; LinkedHashMap keeps
        // insertion order.
        Map<String, Object> enrichedMetadata = new LinkedHashMap<>();
        enrichedMetadata.put("agentId", agentId);
        if (metadata != null) {
            enrichedMetadata.putAll(metadata);
        }

        Feedback feedback = new Feedback(null, feedbackType, content, null, null, enrichedMetadata);
        feedbackStore.save(feedback);
    }

    @Override
    public List<String> getLearnedPreferences() {
        // Read the volatile field once so the null check and the call use the same enricher.
        AdaptivePromptEnricher currentEnricher = this.enricher;
        if (currentEnricher != null) {
            List<String> learned = currentEnricher.getLearnedPreferences();
            // An empty learned list falls through to stored PREFERENCE feedback instead of
            // returning empty.
            if (!learned.isEmpty()) {
                return List.copyOf(learned);
            }
        }

        // Fallback: derive from stored preference feedback
        return feedbackStore.getByType(FeedbackType.PREFERENCE).stream()
                .map(Feedback::content)
                .filter(Objects::nonNull)
                .filter(c -> !c.isEmpty())
                .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public List<String> getPromptAdjustments() {
        AdaptivePromptEnricher currentEnricher = this.enricher;
        if (currentEnricher != null) {
            List<String> rules = currentEnricher.getLearnedRules();
            // An empty rule list falls through to stored CORRECTION feedback instead of returning
            // empty.
            if (!rules.isEmpty()) {
                return List.copyOf(rules);
            }
        }

        // Fallback: derive from stored correction feedback
        return feedbackStore.getByType(FeedbackType.CORRECTION).stream()
                .map(Feedback::content)
                .filter(Objects::nonNull)
                .filter(c -> !c.isEmpty())
                .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public int getFeedbackCount() {
        return feedbackStore.count();
    }

    /**
     * Returns the underlying feedback store.
     *
     * @return the feedback store
     */
    FeedbackStore getFeedbackStore() {
        return feedbackStore;
    }

    /**
     * Maps string feedback type to FeedbackType enum.
     *
     * @param type the string type (case-insensitive)
     * @return the corresponding FeedbackType
     * @throws IllegalArgumentException if type is unknown
     */
    private static FeedbackType mapFeedbackType(String type) {
        // Locale.ROOT keeps upper-casing independent of the default locale, so "positive" always
        // becomes "POSITIVE".
        return switch (type.toUpperCase(Locale.ROOT)) {
            case "POSITIVE" -> FeedbackType.POSITIVE;
            case "NEGATIVE" -> FeedbackType.NEGATIVE;
            case "CORRECTION" -> FeedbackType.CORRECTION;
            case "PREFERENCE" -> FeedbackType.PREFERENCE;
            default -> throw new IllegalArgumentException(
                    "Unknown feedback type: " + type +
                    ". Valid types: POSITIVE, NEGATIVE, CORRECTION, PREFERENCE");
        };
    }
}
