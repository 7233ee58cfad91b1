/*
 * Checks that the feedback learner asks a scripted model for rules and preferences and parses the
 * prefixed lines it returns. The enricher then appends those learnings to a base prompt. A second
 * test shows that when the model call fails, the learnings from earlier calls are kept.
 */
package com.zalsavan.learning;

import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FeedbackLearnerTest {

    @Test
    void learnsRulesAndPreferencesAndEnrichesThePrompt() {
        // Each script entry maps a pattern in the request to a canned reply. Only lines starting
        // with RULE: are parsed, in either letter case, so the leading line is ignored.
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("Extract actionable rules", "Here you go\nRULE: Cite sources\nrule: Keep it short")
                .on("extract user preferences", "PREFERENCE: Metric units");
        FeedbackStore store = FeedbackStore.inMemory();
        FeedbackLearner learner = FeedbackLearner.builder().llm(llm).feedbackStore(store).build();
        AdaptivePromptEnricher enricher = new AdaptivePromptEnricher(learner, store);

        learner.recordFeedback(Feedback.thumbsUp("Great answer"));
        learner.recordFeedback(Feedback.correction("You forgot the sources"));
        // Before any learning, the enricher returns the base prompt unchanged.
        assertEquals("Base", enricher.enrich("Base"));
        // Two feedback items are not enough to learn from, while the third one recorded below is.
        assertFalse(learner.learn().hasLearnings());

        learner.recordFeedback(Feedback.preference("Use metric"));
        FeedbackLearner.LearningResult result = learner.learn();
        assertEquals(List.of("Cite sources", "Keep it short"), result.promptAdjustments());
        assertEquals(List.of("Metric units"), result.preferences());
        // The thumbs-up comment is kept as a good example, separately from the extracted rules.
        assertEquals(List.of("Great answer"), result.goodExamples());

        String enriched = enricher.enrich("Base");
        // Learnings are appended after a separator under a "Learned Preferences" heading.
        assertTrue(enriched.startsWith("Base\n\n---\n\n## Learned Preferences\n"));
        assertTrue(enriched.contains("### Rules\n- Cite sources\n- Keep it short\n"));
        assertTrue(enriched.contains("### Preferences\n- Metric units\n"));
    }

    @Test
    void aFailedModelCallKeepsTheEarlierLearnings() {
        // A request that names "outage" matches no rule, so the scripted model throws for it.
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("^(?!.*outage).*Extract actionable rules", "RULE: Cite sources")
                .on("^(?!.*outage).*extract user preferences", "PREFERENCE: Metric units");
        FeedbackStore rulesStore = FeedbackStore.inMemory();
        FeedbackLearner rulesLearner = FeedbackLearner.builder().llm(llm).feedbackStore(rulesStore)
                .minFeedbackForLearning(1).build();
        AdaptivePromptEnricher rules = new AdaptivePromptEnricher(rulesLearner, rulesStore);
        rulesLearner.recordFeedback(Feedback.thumbsDown("Too vague"));
        assertEquals(List.of("Cite sources"), rules.getLearnedRules());
        rulesLearner.recordFeedback(Feedback.thumbsDown("Wrong during the outage"));
        // The failed call for the outage feedback leaves the earlier rule in place instead of
        // clearing it.
        assertEquals(List.of("Cite sources"), rules.getLearnedRules());

        // A separate store and learner cover the preference path on its own.
        FeedbackStore prefsStore = FeedbackStore.inMemory();
        FeedbackLearner prefsLearner = FeedbackLearner.builder().llm(llm).feedbackStore(prefsStore)
                .minFeedbackForLearning(1).build();
        AdaptivePromptEnricher prefs = new AdaptivePromptEnricher(prefsLearner, prefsStore);
        prefsLearner.recordFeedback(Feedback.preference("Use metric"));
        assertEquals(List.of("Metric units"), prefs.getLearnedPreferences());
        prefsLearner.recordFeedback(Feedback.preference("Mention the outage"));
        assertEquals(List.of("Metric units"), prefs.getLearnedPreferences());
    }
}
