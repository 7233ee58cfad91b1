/*
 * Tests the backward chaining planner, which works back from a goal condition through each
 * action's effects and preconditions to an ordered plan. The planner can be built from an
 * annotated role class or from explicit goal and action lists. The tests also cover each failure
 * reason it reports and the small condition language used in preconditions and effects.
 */
package com.zalsavan.planning;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BackwardChainingPlannerTest {

    /**
     * Reduces a plan to its action names, so the assertions can compare plain string lists.
     */
    private static List<String> names(List<PlanningAction> plan) {
        return plan.stream().map(PlanningAction::name).toList();
    }

    @Test
    void chainsPreconditionsForANegatedGoalOfAnAnnotatedRole() {
        BackwardChainingPlanner planner = new BackwardChainingPlanner(Kitchen.class);
        // Only fields marked @State are extracted, and a custom state name replaces the field
        // name: hasFood appears as "food", and meals is absent.
        Map<String, Object> state = BackwardChainingPlanner.extractState(new Kitchen());

        assertEquals(Map.of("hungry", true, "food", false), state);
        // The goal is "!hungry". Eat makes hungry false but needs food == true, and cook sets food
        // with no precondition, so the planner chains cook before eat.
        assertEquals(List.of("cook", "eat"), names(planner.plan(state)));
        // When the goal already holds, the result is an empty plan rather than an exception.
        assertEquals(List.of(), planner.plan(Map.of("hungry", false, "food", false)));
        // Food is already true here, so eat alone reaches the goal.
        assertEquals(List.of("eat"), names(planner.planForGoalWithChaining(
                planner.getGoals().getFirst(), Map.of("hungry", true, "food", true), 5)));
    }

    @Test
    void reportsEachFailureReason() {
        PlanningGoal done = PlanningGoal.of("done", "done == true");
        // With no actions at all, nothing can make done true, so the reason is UNREACHABLE.
        PlanningFailureException unreachable = assertThrows(PlanningFailureException.class,
                () -> new BackwardChainingPlanner(List.of(done), List.of()).plan(Map.of("done", false)));
        assertEquals(PlanningFailureException.Reason.UNREACHABLE, unreachable.reason());
        // An empty precondition means none. Tally's effect writes doneCount, not done, so the goal
        // is still unreachable.
        PlanningAction tally = PlanningAction.of("tally", "", "doneCount = 1");
        assertEquals(PlanningFailureException.Reason.UNREACHABLE, assertThrows(PlanningFailureException.class,
                () -> new BackwardChainingPlanner(List.of(done), List.of(tally)).plan(Map.of("done", false))).reason());

        // Finish needs ready, and only finish itself sets ready, so chaining loops back on the
        // same action and the planner reports CYCLIC_PRECONDITION.
        PlanningAction selfFeeding = PlanningAction.of("finish", "ready == true", "done = true, ready = true");
        assertEquals(PlanningFailureException.Reason.CYCLIC_PRECONDITION, assertThrows(PlanningFailureException.class,
                () -> new BackwardChainingPlanner(List.of(done), List.of(selfFeeding)).plan(Map.of("done", false)))
                .reason());

        // Reaching done takes three chained steps: c needs s2 from b, and b needs s1 from a.
        List<PlanningAction> chain = List.of(
                PlanningAction.of("a", "", "s1 = true"),
                PlanningAction.of("b", "s1 == true", "s2 = true"),
                PlanningAction.of("c", "s2 == true", "done = true"));
        Map<String, Object> start = Map.of("done", false, "s1", false, "s2", false);
        assertEquals(List.of("a", "b", "c"), names(new BackwardChainingPlanner(List.of(done), chain).plan(start)));
        // The third constructor argument caps the chain depth. The chain above needs depth 3, so a
        // limit of 1 fails with MAX_DEPTH_EXCEEDED.
        assertEquals(PlanningFailureException.Reason.MAX_DEPTH_EXCEEDED, assertThrows(PlanningFailureException.class,
                () -> new BackwardChainingPlanner(List.of(done), chain, 1).plan(start)).reason());

        // Finish needs x, eight actions give x only when y holds, and eight give y only when x
        // holds. None has an empty precondition, so sixteen mutually dependent actions make the
        // search branch widely.
        List<PlanningAction> maze = new ArrayList<>(List.of(PlanningAction.of("finish", "x == true", "done = true")));
        for (int i = 0; i < 8; i++) {
            maze.add(PlanningAction.of("toX" + i, "y == true", "x = true"));
            maze.add(PlanningAction.of("toY" + i, "x == true", "y = true"));
        }
        PlanningFailureException budget = assertThrows(PlanningFailureException.class,
                () -> new BackwardChainingPlanner(List.of(done), maze).plan(Map.of("done", false, "x", false, "y", false)));
        // For this maze the test expects the budget reason, not the cyclic one, and the exception
        // names the goal being planned.
        assertEquals(PlanningFailureException.Reason.SEARCH_BUDGET_EXCEEDED, budget.reason());
        assertEquals("done", budget.goalName());
    }

    @Test
    void conditionLanguageEvaluatesAndAppliesEffects() {
        // A mutable map is needed because applyEffects writes into the state it is given.
        Map<String, Object> state = new java.util.HashMap<>(Map.of("hunger", 42, "plate", true, "mood", "calm"));
        assertTrue(ConditionEvaluator.evaluate("hunger > 50 || plate == true", state));
        assertTrue(ConditionEvaluator.evaluate("hunger < 50 && mood == calm", state));
        // Hunger > 50 is false here. The expression is true only if && binds tighter than ||:
        // plate || (mood && hunger) gives true, while (plate || mood) && hunger would give false.
        assertTrue(ConditionEvaluator.evaluate("plate == true || mood == calm && hunger > 50", state));
        // A bare "!name" negates a boolean state value: plate is true, so the result is false.
        assertFalse(ConditionEvaluator.evaluate("!plate", state));

        // Effects are separated by commas, and a right side may read the current value: hunger
        // becomes 42 - 10 = 32.
        ConditionEvaluator.applyEffects("hunger = hunger - 10, plate = false", state);
        // Read through Number because the type the arithmetic stores is left open.
        assertEquals(32, ((Number) state.get("hunger")).intValue());
        assertEquals(false, state.get("plate"));
    }
}
