/*
 * Checks how the BDI mapper turns beliefs, desires and intentions into decision inputs, goals,
 * action names, reasoning, triggers and policies. The mapper is built with 0.8, and the belief at
 * 0.9 ends up treated differently from the one at 0.5 throughout.
 */
package com.zalsavan.context.integration;

import com.zalsavan.context.decision.DecisionPolicy;
import com.zalsavan.context.decision.DecisionReasoning;
import com.zalsavan.context.decision.DecisionTrigger;
import com.zalsavan.enums.agent.Priority;
import com.zalsavan.models.agent.Belief;
import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.Intention;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BDIContextMapperTest {

    private final BDIContextMapper mapper = new BDIContextMapper(0.8);
    private final List<Belief> beliefs = List.of(new Belief("Budget max is 500", 0.9, "finance"),
            new Belief("Requires manager approval", 0.5, "policy"));
    private final List<Desire> desires = List.of(new Desire("Cut costs", Priority.LOW, null),
            new Desire("Ship on time", Priority.CRITICAL, "deadline"));

    @Test
    void mapsBeliefsDesiresAndIntentions() {
        // The query overload carries the given text through unchanged, while the one-argument
        // overload keeps both beliefs as relevant.
        assertEquals("Ship?", mapper.mapBeliefsToInput(beliefs, "Ship?").getQuery());
        assertEquals(2, mapper.mapBeliefsToInput(beliefs).getRelevantBeliefs().size());
        // Desires are ordered by priority with CRITICAL before LOW and joined with "; ".
        assertEquals("Ship on time; Cut costs", mapper.mapDesiresToGoal(desires));
        Intention ship = new Intention("Ship on time", "overtime");
        // A null intention maps to a null action instead of throwing.
        assertEquals("SHIP_ON_TIME", mapper.mapIntentionToAction(ship));
        assertNull(mapper.mapIntentionToAction(null));

        // For this input the reasoning has three steps, and only the 0.9 belief is stated as an
        // assumption, with its confidence shown as a percentage.
        DecisionReasoning reasoning = mapper.createReasoning(beliefs, desires, ship);
        assertEquals(3, reasoning.getSteps().size());
        assertEquals(List.of("Assuming 'Budget max is 500' (confidence: 90%)"), reasoning.getAssumptions());
        // Desires that the chosen intention does not pursue are listed as the considered
        // alternatives, which here is only "Cut costs".
        assertEquals(List.of("Cut costs"), reasoning.getConsideredAlternatives().stream()
                .map(DecisionReasoning.Alternative::name).toList());
        assertEquals(0.8, reasoning.getConfidence(), 1e-9);
        // With no beliefs, desires or intention, the reasoning falls back to a confidence of 0.5.
        assertEquals(0.5, mapper.createReasoning(List.of(), List.of(), null).getConfidence());
    }

    @Test
    void buildsTriggersAndPolicies() {
        assertEquals(DecisionTrigger.TriggerType.GOAL_ACTIVATION,
                mapper.createTriggerFromIntention(new Intention("Ship", null), "Ship").type());
        // A null intention yields a MANUAL trigger instead of GOAL_ACTIVATION.
        assertEquals(DecisionTrigger.TriggerType.MANUAL, mapper.createTriggerFromIntention(null, null).type());
        DecisionTrigger changed = mapper.createTriggerFromBeliefChange(beliefs.get(1),
                new Belief("Requires manager approval", 0.9, "policy"));
        assertEquals(DecisionTrigger.TriggerType.BELIEF_CHANGE, changed.type());
        // The trigger context describes the change in confidence as percentages, here from 0.5 to
        // 0.9.
        assertEquals("confidence changed from 50% to 90%", changed.context().get("changeType"));
        // A belief change needs actual beliefs, so null for both is rejected.
        assertThrows(IllegalArgumentException.class, () -> mapper.createTriggerFromBeliefChange(null, null));

        DecisionPolicy policy = mapper.createPolicyFromBeliefs(beliefs);
        // The 0.9 belief becomes a policy rule and the 0.5 belief becomes a constraint, so each
        // belief lands in exactly one list.
        assertEquals(List.of("Budget max is 500"), policy.getRules().stream().map(DecisionPolicy.PolicyRule::description).toList());
        assertEquals(List.of("Requires manager approval"), policy.getConstraints());
        // Null beliefs produce a policy with no rules instead of an error.
        assertEquals(0, mapper.createPolicyFromBeliefs(null).getRules().size());
    }
}
