package com.zalsavan.autoteam;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Plan for assembling an agent team to tackle a task.
 *
 * <p>Contains the agent configurations, suggested formation, and task
 * decomposition.</p>
 *
 * @param taskDescription the original task
 * @param teamName        generated team name
 * @param reasoning       why these agents were chosen
 * @param agents          generated agent configurations
 * @param suggestedFormation suggested formation type (PARALLEL, SEQUENTIAL, HIERARCHICAL)
 * @param dependencies    task dependencies (agent → depends on agents)
 */
public record TeamPlan(
    String taskDescription,
    String teamName,
    String reasoning,
    List<GeneratedAgentConfig> agents,
    String suggestedFormation,
    Map<String, List<String>> dependencies
) {

    /**
     * Only taskDescription and teamName are required. The other components fall back to empty
     * text, empty collections or PARALLEL, so callers never see null from them.
     */
    public TeamPlan {
        Objects.requireNonNull(taskDescription, "taskDescription");
        Objects.requireNonNull(teamName, "teamName");
        reasoning = reasoning != null ? reasoning : "";
        // List.copyOf and Map.copyOf return unmodifiable snapshots and throw on null elements,
        // keys or values, so later changes to the caller's collections do not reach the plan.
        agents = agents != null ? List.copyOf(agents) : List.of();
        suggestedFormation = suggestedFormation != null ? suggestedFormation : "PARALLEL";
        dependencies = dependencies != null ? Map.copyOf(dependencies) : Map.of();
    }

    /**
     * Number of agents in the team.
     */
    public int agentCount() {
        return agents.size();
    }

    /**
     * Whether the team has task dependencies: some agent names at least one parent.
     */
    public boolean hasDependencies() {
        return dependencies.values().stream().anyMatch(parents -> !parents.isEmpty());
    }
}
