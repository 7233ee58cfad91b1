/*
 * Serves as a small role class for the planning tests. Annotated fields form the planner state,
 * and two annotated methods are actions whose condition strings mirror what their bodies do. The
 * role's goal "fed" holds once hungry is false. Guarded repeats the role with eat marked
 * @Security.
 */
package com.zalsavan.planning;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Goal;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.State;
import com.zalsavan.annotations.Utility;
import com.zalsavan.enums.agent.Priority;
import com.zalsavan.security.Security;

/**
 * Test role: cook to have food, then eat.
 */
@RoleSpec(goals = {@Goal(name = "fed", condition = "!hungry", priority = Priority.HIGH)})
public class Kitchen {
    @State
    boolean hungry = true;
    @State(name = "food")
    boolean hasFood = false;
    // Not annotated, so it stays out of the planner state. Tests read it to confirm eat really ran
    // on the live object.
    int meals;

    // The postcondition string repeats the body's assignments, so the state the planner predicts
    // matches the object after execution.
    @ActionSpec(precondition = "food == true", postcondition = "hungry = false, food = false",
            utility = @Utility(cost = 1, value = 9, tags = "meal"))
    void eat() {
        hungry = false;
        hasFood = false;
        meals++;
    }

    // With no precondition, cook is applicable in any state. It is the first step whenever food is
    // missing.
    @ActionSpec(postcondition = "food = true", utility = @Utility(cost = 3, value = 4))
    void cook() {
        hasFood = true;
    }

    /** The same kitchen, with eating protected. */
    @RoleSpec(goals = {@Goal(name = "fed", condition = "!hungry")})
    public static class Guarded extends Kitchen {
        // PlanExecutorTest expects any plan containing this method to be refused before its first
        // step, cook, has run.
        @Override
        @Security
        @ActionSpec(precondition = "food == true", postcondition = "hungry = false, food = false")
        void eat() {
            super.eat();
        }
    }
}
