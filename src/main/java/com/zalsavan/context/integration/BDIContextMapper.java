package com.zalsavan.context.integration;

import com.zalsavan.context.decision.DecisionInput;
import com.zalsavan.context.decision.DecisionPolicy;
import com.zalsavan.context.decision.DecisionReasoning;
import com.zalsavan.context.decision.DecisionTrigger;
import com.zalsavan.models.agent.Belief;
import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.Intention;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Maps BDI (Belief-Desire-Intention) model concepts to DecisionContext components.
 *
 * <p>This class bridges the gap between the agent reasoning model (BDI) and
 * the organizational context model (DecisionContext). It enables:
 * <ul>
 *   <li>Converting beliefs to decision inputs</li>
 *   <li>Converting desires to decision goals</li>
 *   <li>Generating reasoning traces from intention committed</li>
 *   <li>Creating decision policies from agent constraints</li>
 * </ul>
 *
 * <p>Example usage:
 * <pre>{@code
 * BDIContextMapper mapper = new BDIContextMapper();
 *
 * // Convert BDI state to decision input
 * List<Belief> beliefs = agent.getBeliefs();
 * DecisionInput input = mapper.mapBeliefsToInput(beliefs, "Recommend treatment");
 *
 * // Convert desires to goal
 * List<Desire> desires = agent.getDesires();
 * String goal = mapper.mapDesiresToGoal(desires);
 *
 * // Create reasoning from committed intention
 * Intention intention = agent.getCurrentIntention();
 * DecisionReasoning reasoning = mapper.createReasoning(beliefs, desires, intention);
 * }</pre>
 *
 * @see Belief
 * @see Desire
 * @see Intention
 */
public class BDIContextMapper {

    /**
     * Default minimum confidence threshold for including beliefs.
     */
    private static final double DEFAULT_CONFIDENCE_THRESHOLD = 0.7;

    /**
     * Minimum confidence threshold for belief inclusion.
     */
    private final double confidenceThreshold;

    /**
     * Creates a mapper with default confidence threshold (0.7).
     */
    public BDIContextMapper() {
        // Of the methods here, only createReasoning uses the threshold, to decide which beliefs
        // count as high-confidence.
        this(DEFAULT_CONFIDENCE_THRESHOLD);
    }

    /**
     * Creates a mapper with custom confidence threshold.
     *
     * @param confidenceThreshold Minimum confidence for including beliefs
     */
    public BDIContextMapper(double confidenceThreshold) {
        // Both bounds are inclusive. 0.0 makes every belief high-confidence, and 1.0 admits only
        // beliefs at full confidence.
        if (confidenceThreshold < 0.0 || confidenceThreshold > 1.0) {
            throw new IllegalArgumentException("Confidence threshold must be between 0.0 and 1.0");
        }
        this.confidenceThreshold = confidenceThreshold;
    }

    // ========== Belief Mapping ==========

    /**
     * Maps beliefs to a decision input.
     *
     * <p>Each belief is added to the input.
     *
     * @param beliefs List of agent beliefs
     * @return Input map for decision context
     */
    public DecisionInput mapBeliefsToInput(List<Belief> beliefs) {
        // The confidence threshold is not applied here, so every belief is added. Null and empty
        // lists both give an empty input.
        if (beliefs == null || beliefs.isEmpty()) {
            return DecisionInput.builder().build();
        }

        DecisionInput.Builder builder = DecisionInput.builder();

        for (Belief belief : beliefs) {
            builder.belief(belief);
        }

        return builder.build();
    }

    /**
     * Maps beliefs to a decision input with a query.
     *
     * <p>All beliefs are included.
     *
     * @param beliefs List of agent beliefs
     * @param query Decision query
     * @return Input map for decision context
     */
    public DecisionInput mapBeliefsToInput(List<Belief> beliefs, String query) {
        if (beliefs == null || beliefs.isEmpty()) {
            // With no beliefs, the query is still kept.
            return DecisionInput.ofQuery(query);
        }

        DecisionInput.Builder builder = DecisionInput.builder().query(query);

        for (Belief belief : beliefs) {
            builder.belief(belief);
        }

        return builder.build();
    }

    // ========== Desire Mapping ==========

    /**
     * Maps desires to a decision goal.
     *
     * <p>Uses the highest priority desire as the primary goal.
     * If multiple desires exist, combines their descriptions.
     *
     * @param desires List of agent desires
     * @return Decision goal string
     */
    public String mapDesiresToGoal(List<Desire> desires) {
        // Null and empty both return the fixed text "No specific goal" rather than null.
        if (desires == null || desires.isEmpty()) {
            return "No specific goal";
        }

        // Sort by priority and take top desires
        List<Desire> sortedDesires = desires.stream()
            .sorted() // Uses Comparable implementation (higher priority first)
            .collect(Collectors.toList());

        // Use top desire as primary goal
        if (sortedDesires.size() == 1) {
            // Relies on Desire's natural order putting the highest priority first. A single
            // desire's objective is returned as is. With two or more, the first three are joined
            // with "; ", so A, B, C, D give "A; B; C".
            return sortedDesires.get(0).objective();
        }

        // Combine top 3 desires
        return sortedDesires.stream()
            .limit(3)
            .map(Desire::objective)
            .collect(Collectors.joining("; "));
    }

    /**
     * Maps a single desire to a decision goal.
     *
     * @param desire Agent desire
     * @return Decision goal string
     */
    public String mapDesireToGoal(Desire desire) {
        if (desire == null) {
            return "No specific goal";
        }
        // Same fallback text as mapDesiresToGoal for a null desire.
        return desire.objective();
    }

    // ========== Intention Mapping ==========

    /**
     * Creates reasoning from beliefs, desires, and committed intention.
     *
     * <p>The reasoning captures:
     * <ul>
     *   <li>Key assumptions based on high-confidence beliefs</li>
     *   <li>Steps: belief analysis → desire evaluation → intention selection</li>
     *   <li>Confidence based on belief strength and intention assurance</li>
     *   <li>Alternatives from other desires</li>
     *   <li>An uncertainty when no intention is committed</li>
     * </ul>
     *
     * @param beliefs Agent's current beliefs
     * @param desires Agent's current desires
     * @param intention Committed intention
     * @return Decision reasoning capturing BDI deliberation
     */
    public DecisionReasoning createReasoning(
        List<Belief> beliefs,
        List<Desire> desires,
        Intention intention
    ) {
        DecisionReasoning.Builder builder = DecisionReasoning.builder();

        // Step 1: Belief analysis
        if (beliefs != null && !beliefs.isEmpty()) {
            // A belief exactly at the threshold counts as high-confidence because the comparison
            // is >=.
            List<Belief> highConfidence = beliefs.stream()
                .filter(b -> b.getConfidence() >= confidenceThreshold)
                .collect(Collectors.toList());

            builder.step(
                String.format("Analyzed %d beliefs (%d high-confidence)",
                    beliefs.size(), highConfidence.size()),
                "belief-analysis"
            );

            // Add assumptions from high-confidence beliefs
            for (Belief belief : highConfidence) {
                // Confidence is shown as a rounded percentage, so 0.856 appears as "86%".
                builder.assumption(
                    String.format("Assuming '%s' (confidence: %.0f%%)",
                        belief.getContent(), belief.getConfidence() * 100)
                );
            }
        }

        // Step 2: Desire evaluation
        if (desires != null && !desires.isEmpty()) {
            builder.step(
                String.format("Evaluated %d desires", desires.size()),
                "desire-evaluation"
            );

            // Add alternatives from other desires
            List<Desire> sortedDesires = desires.stream()
                .sorted()
                .collect(Collectors.toList());

            // Sorted so alternatives are listed highest priority first.
            for (Desire desire : sortedDesires) {
                // Skip the desire that became the intention
                if (intention != null &&
                    desire.objective().equals(intention.getTaskDescription())) {
                    // Only a desire whose objective exactly equals the intention's task
                    // description (case-sensitive) is skipped. With no intention, every desire
                    // becomes an alternative.
                    continue;
                }

                // An empty rationale is written as "none".
                builder.alternative(desire.objective(),
                    String.format("Priority: %s, Rationale: %s",
                        desire.priority().name(),
                        desire.rationale().isEmpty() ? "none" : desire.rationale()));
            }
        }

        // Step 3: Intention selection
        if (intention != null) {
            builder.step(
                String.format("Selected intention: %s", intention.getTaskDescription()),
                "intention-selection"
            );

            // Calculate confidence based on belief strength
            double confidence = calculateConfidence(beliefs, desires, intention);
            builder.confidence(confidence);

            // Set summary
            builder.summary(
                String.format("Committed to '%s' with approach: %s",
                    intention.getTaskDescription(),
                    intention.getApproach().isEmpty() ? "not specified" : intention.getApproach()));
        } else {
            // No intention committed
            builder.confidence(0.5);
            // Without an intention, confidence is fixed at 0.5 and an uncertainty is recorded,
            // whatever the beliefs say.
            builder.summary("No intention selected - decision made without committed plan");
            builder.uncertainty("No committed intention - decision may be tentative");
        }

        return builder.build();
    }

    /**
     * Creates reasoning from a committed intention only.
     *
     * @param intention Committed intention
     * @return Decision reasoning
     */
    public DecisionReasoning createReasoningFromIntention(Intention intention) {
        if (intention == null) {
            // Fixed confidences: 0.5 for a null intention, 0.8 otherwise, regardless of any
            // beliefs.
            return DecisionReasoning.simple("No intention available", 0.5);
        }

        return DecisionReasoning.builder()
            .step("Selected intention: " + intention.getTaskDescription(), "intention-selection")
            .summary(String.format("Executing intention: %s", intention.getTaskDescription()))
            .confidence(0.8) // High confidence in committed intention
            .build();
    }

    // ========== Action Mapping ==========

    /**
     * Maps an intention to an action identifier.
     *
     * <p>The action identifier is derived from the intention's task description,
     * converted to a standardized format (uppercase with underscores).
     *
     * @param intention Committed intention
     * @return Action identifier
     */
    public String mapIntentionToAction(Intention intention) {
        if (intention == null) {
            // Returns null here, not the fallback identifier, when there is no intention.
            return null;
        }

        // Locale.ROOT keeps the upper-casing independent of the default locale. Each run of
        // characters outside A-Z and 0-9, accented letters included, becomes one underscore. A
        // leading and a trailing underscore are then stripped, so "Book a flight!" gives
        // "BOOK_A_FLIGHT" and a description of symbols only gives an empty string.
        String taskDescription = intention.getTaskDescription();
        if (taskDescription == null || taskDescription.isEmpty()) {
            return "EXECUTE_INTENTION";
        }

        // Convert to standard format: uppercase with underscores
        return taskDescription
            .toUpperCase(Locale.ROOT)
            .replaceAll("[^A-Z0-9]+", "_")
            .replaceAll("^_|_$", ""); // Remove leading/trailing underscores
    }

    // ========== Trigger Mapping ==========

    /**
     * Creates a decision trigger from intention commitment.
     *
     * @param intention Committed intention
     * @param desireObjective Desire that became intention
     * @return Decision trigger
     */
    public DecisionTrigger createTriggerFromIntention(Intention intention, String desireObjective) {
        if (intention == null) {
            return DecisionTrigger.manual("No intention");
        }

        return DecisionTrigger.goalActivation(intention.getTaskDescription());
    }

    /**
     * Creates a decision trigger from belief update.
     *
     * @param oldBelief Previous belief, or null if the belief was added
     * @param newBelief Updated belief
     * @return Decision trigger
     */
    public DecisionTrigger createTriggerFromBeliefChange(Belief oldBelief, Belief newBelief) {
        if (newBelief == null) {
            // A new belief is required; a null old belief means the belief was added.
            throw new IllegalArgumentException("New belief cannot be null");
        }

        String changeType;
        if (oldBelief == null) {
            changeType = "added";
        } else if (oldBelief.getConfidence() != newBelief.getConfidence()) {
            // Confidences are compared exactly, and both are shown as rounded percentages: 0.6 to
            // 0.8 gives "confidence changed from 60% to 80%".
            changeType = String.format("confidence changed from %.0f%% to %.0f%%",
                oldBelief.getConfidence() * 100, newBelief.getConfidence() * 100);
        } else {
            changeType = "updated";
        }

        return DecisionTrigger.beliefChange(newBelief.getContent(), changeType);
    }

    // ========== Confidence Calculation ==========

    /**
     * Calculates confidence based on BDI state strength.
     *
     * <p>Confidence factors:
     * <ul>
     *   <li>Average belief confidence</li>
     *   <li>Intention plan assurance</li>
     *   <li>Desire priority alignment</li>
     * </ul>
     */
    private double calculateConfidence(List<Belief> beliefs, List<Desire> desires, Intention intention) {
        // Worked example: beliefs averaging 0.9 give (0.5 + 0.9) / 2 = 0.7. An approach adds 0.1
        // and alignment with the top desire another 0.1, for 0.9.
        double confidence = 0.5; // Base confidence

        // Factor 1: Belief strength
        if (beliefs != null && !beliefs.isEmpty()) {
            double avgBeliefConfidence = beliefs.stream()
                .mapToDouble(Belief::getConfidence)
                .average()
                .orElse(0.5);
            // Averaging with the base pulls the result halfway toward the mean belief confidence.
            confidence = (confidence + avgBeliefConfidence) / 2.0;
        }

        // Factor 2: Intention has plan
        if (intention != null && !intention.getApproach().isEmpty()) {
            // Added only when the approach text is non-empty.
            confidence += 0.1; // Having a plan increases confidence
        }

        // Factor 3: Desire priority alignment
        if (desires != null && !desires.isEmpty() && intention != null) {
            // Find highest priority desire
            Optional<Desire> topDesire = desires.stream()
                .min(Comparator.naturalOrder());
            
            // min under the natural order is the first desire in sorted order, the same one
            // mapDesiresToGoal leads with. Its objective must equal the task description exactly.
            if (topDesire.isPresent() && topDesire.get().objective().equals(intention.getTaskDescription())) {
                confidence += 0.1; // Intention aligns with highest priority
            }
        }

        // Capped at 1.0.
        return Math.min(1.0, confidence);
    }

    // ========== Policy Creation ==========

    /**
     * Creates a decision policy from agent constraints.
     *
     * <p>Extracts governance rules from high-level beliefs.
     *
     * @param beliefs Agent's beliefs containing constraints
     * @return Decision policy
     */
    public DecisionPolicy createPolicyFromBeliefs(List<Belief> beliefs) {
        if (beliefs == null || beliefs.isEmpty()) {
            return DecisionPolicy.empty();
        }

        DecisionPolicy.Builder builder = DecisionPolicy.builder();

        for (Belief belief : beliefs) {
            // Look for constraint beliefs (normative statements)
            String content = belief.getContent().toLowerCase(Locale.ROOT);
            // Lower-cased with Locale.ROOT so keyword matching ignores case. The keywords are
            // plain substrings, so they also match inside longer words.
            if (content.contains("must") || content.contains("should") ||
                content.contains("cannot") || content.contains("max") ||
                content.contains("min") || content.contains("limit")) {

                // The belief's source is recorded with the rule.
                builder.rule(belief.getContent(), belief.getSource());
            }

            // Look for prerequisites
            if (content.contains("constraint") || content.contains("require") || content.contains("prerequisite")) {
                // Checked independently of the rule keywords, so one belief can yield both a rule
                // and a constraint.
                builder.constraint(belief.getContent());
            }
        }

        return builder.build();
    }

    /**
     * Gets the confidence threshold for belief inclusion.
     */
    public double getConfidenceThreshold() {
        return confidenceThreshold;
    }
}
