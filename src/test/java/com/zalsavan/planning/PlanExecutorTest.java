/*
 * Tests running plans against a live Kitchen. PlanExecutor reads the object's state, plans and
 * invokes the action methods, returning the names it ran. The default handle factory produces a
 * planner handle that plans from a state map and executes steps against an object. Execution
 * reports a per-step result and a final state.
 */
package com.zalsavan.planning;

import com.zalsavan.planning.PlannerHandle.PlanResult;
import com.zalsavan.planning.PlannerHandle.PlanStep;
import com.zalsavan.planning.integration.DefaultPlannerHandleFactory;
import com.zalsavan.security.SecurityException;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlanExecutorTest {

    @Test
    void thinkRunsThePlanOnTheLiveRole() {
        Kitchen kitchen = new Kitchen();
        PlanExecutor executor = new PlanExecutor(kitchen);

        // Think returns the names of the actions it invoked, and the object's own fields change as
        // a result.
        assertEquals(List.of("cook", "eat"), executor.think());
        assertFalse(kitchen.hungry);
        assertEquals(1, kitchen.meals);
        assertTrue(executor.isGoalSatisfied("fed"));
        // Once the goal holds, a second think runs nothing and returns an empty list.
        assertEquals(List.of(), executor.think());
    }

    @Test
    void planWithAProtectedStepIsRefusedBeforeAnythingRuns() {
        Kitchen.Guarded kitchen = new Kitchen.Guarded();
        // A protected step makes the whole plan fail with an UNAUTHORIZED violation.
        SecurityException refused = assertThrows(SecurityException.class, () -> new PlanExecutor(kitchen).think());
        assertEquals(SecurityException.ViolationType.UNAUTHORIZED, refused.getViolationType());
        // HasFood is still false, so cook, the first step, never ran: the refusal comes before any
        // action executes.
        assertFalse(kitchen.hasFood);
    }

    @Test
    void plannerHandlePlansAndExecutesSteps() {
        PlannerHandle handle = new DefaultPlannerHandleFactory().create(Kitchen.class);
        Kitchen kitchen = new Kitchen();
        // The handle plans on a state map taken from the object, and execution then runs the steps
        // on that same object.
        Map<String, Object> state = BackwardChainingPlanner.extractState(kitchen);

        assertEquals(List.of("fed"), handle.getRegisteredGoals());
        assertEquals(List.of("fed"), handle.getUnsatisfiedGoals(state));
        List<PlanStep> steps = handle.plan(state);
        assertEquals(List.of("cook", "eat"), steps.stream().map(PlanStep::actionName).toList());

        PlanResult result = handle.execute(steps, kitchen);
        assertTrue(result.success());
        assertEquals(false, result.finalState().get("hungry"));
        assertTrue(handle.isGoalSatisfied("fed", result.finalState()));

        // These are hand-built steps: eat on a fresh kitchen fails its precondition, and fly names
        // no action. The second step still gets its own error, so execution does not stop at the
        // first failing step.
        PlanResult broken = handle.execute(List.of(new PlanStep("eat", "", "", Set.of()),
                new PlanStep("fly", "", "", Set.of())), new Kitchen());
        assertFalse(broken.success());
        assertEquals("Precondition not met: food == true", broken.stepResults().get(0).error());
        assertEquals("Action not found: fly", broken.stepResults().get(1).error());
    }
}
