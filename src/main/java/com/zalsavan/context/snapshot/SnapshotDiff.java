package com.zalsavan.context.snapshot;

import com.zalsavan.models.agent.Belief;
import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.Intention;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What changed between two snapshots of an agent's context.
 *
 * @param changedVariables for each variable whose value changed, its value before and after
 */
public record SnapshotDiff(
        String beforeId,
        String afterId,
        List<Belief> addedBeliefs,
        List<Belief> removedBeliefs,
        List<Desire> addedDesires,
        List<Desire> removedDesires,
        List<Intention> addedIntentions,
        List<Intention> removedIntentions,
        Set<String> addedEntityIds,
        Set<String> removedEntityIds,
        Map<String, Object> addedVariables,
        Set<String> removedVariables,
        Map<String, List<Object>> changedVariables
) {

    /** True when nothing changed. */
    public boolean isEmpty() {
        return addedBeliefs.isEmpty() && removedBeliefs.isEmpty() && addedDesires.isEmpty()
                && removedDesires.isEmpty() && addedIntentions.isEmpty() && removedIntentions.isEmpty()
                && addedEntityIds.isEmpty() && removedEntityIds.isEmpty() && addedVariables.isEmpty()
                && removedVariables.isEmpty() && changedVariables.isEmpty();
    }
}
