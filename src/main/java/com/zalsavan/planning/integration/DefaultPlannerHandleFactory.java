package com.zalsavan.planning.integration;

import com.zalsavan.planning.BackwardChainingPlanner;
import com.zalsavan.planning.PlannerHandle;

/**
 * Default implementation of {@link PlannerHandle.Factory} that creates
 * {@link PlannerHandleAdapter} instances wrapping a {@link BackwardChainingPlanner}.
 * 
 * @see PlannerHandle.Factory
 * @see PlannerHandleAdapter
 */
public final class DefaultPlannerHandleFactory implements PlannerHandle.Factory {
    
    @Override
    public PlannerHandle create(Class<?> roleClass) {
        // Each call builds a new planner and adapter for the given role class; nothing is cached
        // between calls.
        return new PlannerHandleAdapter(new BackwardChainingPlanner(roleClass));
    }
}
