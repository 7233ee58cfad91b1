/*
 * Tests a utility planner that scores each action from its cost, value and tags, optionally
 * weighted by considerations. It ranks or picks the best action applicable in a given state. The
 * planner is built either from Kitchen's annotations or from explicit actions and considerations.
 */
package com.zalsavan.planning;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilityAIPlannerTest {

    @Test
    void picksTheApplicableActionWithTheBestUtility() {
        UtilityAIPlanner planner = new UtilityAIPlanner(Kitchen.class);

        // With food false, eat's precondition fails, so cook is picked despite its lower value.
        assertEquals("cook", planner.selectBestAction(Map.of("hungry", true, "food", false)).orElseThrow().name());
        // With food true both actions apply, and eat (cost 1, value 9) ranks above cook (cost 3,
        // value 4).
        assertEquals(List.of("eat", "cook"), planner.getActionsByUtility(Map.of("hungry", true, "food", true))
                .stream().map(PlanningAction::name).toList());
        // Even with an empty state, eat is returned for the goal, so this lookup matches actions
        // by their effect on the goal rather than by applicability.
        assertEquals(List.of("eat"), planner.findActionsForGoal(planner.getGoals().getFirst(), Map.of())
                .stream().map(PlanningAction::name).toList());
    }

    @Test
    void considerationsWeighTheScore() {
        PlanningAction cheap = PlanningAction.builder("cheap").cost(0).value(10).build();
        PlanningAction rich = PlanningAction.builder("rich").cost(50).value(90).tags("fast").build();
        UtilityAIPlanner byCost = UtilityAIPlanner.builder().actions(List.of(cheap, rich))
                .consideration(Consideration.cost()).build();
        UtilityAIPlanner byTag = UtilityAIPlanner.builder().actions(List.of(cheap, rich))
                .consideration(Consideration.hasTag("fast")).build();

        assertEquals("cheap", byCost.plan(Map.of()).getFirst().name());
        // The test pins rich's cost-weighted score at 0.5 for cost 50 and value 90.
        assertEquals(0.5f, byCost.calculateUtility(rich, Map.of()), 1e-6);
        assertEquals("rich", byTag.plan(Map.of()).getFirst().name());
        // With no considerations, cheap's utility still exceeds 9, close to its value of 10.
        assertTrue(new UtilityAIPlanner(List.of(), List.of(cheap), List.of()).calculateUtility(cheap, Map.of()) > 9);
    }
}
