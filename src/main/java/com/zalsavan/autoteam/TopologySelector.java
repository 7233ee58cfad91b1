package com.zalsavan.autoteam;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects the optimal formation for an agent team based on task requirements.
 *
 * <p>Analyzes team characteristics (agent count, dependencies, roles) to
 * recommend the best coordination topology:</p>
 *
 * <ul>
 *   <li><b>SEQUENTIAL</b> — dependency chain where each agent builds on the previous</li>
 *   <li><b>PARALLEL</b> — independent agents working simultaneously</li>
 *   <li><b>HIERARCHICAL</b> — a lead agent delegates to specialists</li>
 * </ul>
 *
 * <h3>Selection Algorithm</h3>
 * <ol>
 *   <li>If single agent → PARALLEL (no coordination needed)</li>
 *   <li>If any agent has {@code isLead=true} and there are dependencies → HIERARCHICAL</li>
 *   <li>If dependencies form linear chain → SEQUENTIAL</li>
 *   <li>If dependency depth ≥ 2 → HIERARCHICAL</li>
 *   <li>If any agent has {@code isLead=true} → HIERARCHICAL</li>
 *   <li>If no dependencies → PARALLEL</li>
 *   <li>Otherwise the LLM-suggested formation if valid, else PARALLEL</li>
 * </ol>
 *
 * @see TeamPlan
 */
public final class TopologySelector {

    private static final Logger log = LoggerFactory.getLogger(TopologySelector.class);

    private TopologySelector() {} // Static utility class

    /**
     * Formation types supported by the selector.
     */
    public enum Formation {
        /** All agents execute independently and in parallel. */
        PARALLEL,
        /** Agents execute in a chain where each depends on previous results. */
        SEQUENTIAL,
        /** A lead agent delegates work to specialist agents. */
        HIERARCHICAL
    }

    /**
     * Select the optimal formation for the given team plan.
     *
     * @param plan the team plan
     * @return the recommended formation name
     */
    public static String select(TeamPlan plan) {
        Objects.requireNonNull(plan, "plan");

        // Rule 1: Single agent → PARALLEL (no coordination needed)
        if (plan.agentCount() <= 1) {
            // Zero agents also land here, because an empty plan needs no coordination either.
            log.debug("Single agent, using PARALLEL");
            return Formation.PARALLEL.name();
        }

        // Analyze team characteristics
        boolean hasLead = plan.agents().stream().anyMatch(GeneratedAgentConfig::isLead);
        // A lead flag outranks graph shape. With any dependencies it wins before the chain test
        // (Rule 2), and without them it still wins after the depth test (Rule 5).
        boolean hasDependencies = plan.hasDependencies();
        int dependencyDepth = calculateDependencyDepth(plan.dependencies());

        log.debug("Topology analysis: agents={}, hasLead={}, hasDeps={}, depth={}",
                plan.agentCount(), hasLead, hasDependencies, dependencyDepth);

        // Rule 2: Lead agent with dependencies → HIERARCHICAL (delegation pattern)
        if (hasLead && hasDependencies) {
            log.info("Selected HIERARCHICAL: lead agent with dependencies");
            return Formation.HIERARCHICAL.name();
        }

        // Rule 3: Linear dependency chain → SEQUENTIAL
        if (hasDependencies && isLinearChain(plan)) {
            log.info("Selected SEQUENTIAL: linear dependency chain");
            return Formation.SEQUENTIAL.name();
        }

        // Rule 4: Deep dependencies → HIERARCHICAL
        if (dependencyDepth >= 2) {
            // Only non-linear graphs reach this point. For example, D depending on B and C, with B
            // depending on A, gives depth 2.
            log.info("Selected HIERARCHICAL: deep dependency graph (depth={})", dependencyDepth);
            return Formation.HIERARCHICAL.name();
        }

        // Rule 5: Lead agent without explicit dependencies → HIERARCHICAL
        if (hasLead) {
            log.info("Selected HIERARCHICAL: lead agent present");
            return Formation.HIERARCHICAL.name();
        }

        // Rule 6: No dependencies → PARALLEL
        if (!hasDependencies) {
            log.info("Selected PARALLEL: independent agents");
            return Formation.PARALLEL.name();
        }

        // Fallback: Use LLM suggestion if valid
        String suggested = plan.suggestedFormation().toUpperCase(Locale.ROOT);
        // This is reached only with dependencies, no lead, and a non-linear graph of depth 1, for
        // example C depending on both A and B. Locale.ROOT keeps upper-casing independent of the
        // default locale.
        try {
            // valueOf serves only as a membership test here; it throws IllegalArgumentException
            // for any name outside the enum.
            Formation.valueOf(suggested);
            log.info("Using LLM-suggested formation: {}", suggested);
            return suggested;
        } catch (IllegalArgumentException e) {
            // LLM suggestion invalid, default to PARALLEL
            log.debug("Unknown LLM suggestion '{}', defaulting to PARALLEL", suggested);
            return Formation.PARALLEL.name();
        }
    }

    /**
     * Calculate the depth of the dependency graph.
     *
     * <p>Depth 0 = no dependencies, depth 1 = chain of 2, etc.</p>
     */
    static int calculateDependencyDepth(Map<String, List<String>> dependencies) {
        if (dependencies.isEmpty()) {
            return 0;
        }

        int maxDepth = 0;
        for (String agentId : dependencies.keySet()) {
            int depth = depthOf(agentId, dependencies, 0);
            maxDepth = Math.max(maxDepth, depth);
        }
        return maxDepth;
    }

    /**
     * Returns the longest run of parent links starting from agentId. visited counts the links
     * already followed. Once it exceeds the number of map entries, the path must repeat an agent,
     * so recursion stops and returns that count. Cyclic graphs therefore get a depth above the map
     * size instead of recursing without end.
     */
    private static int depthOf(String agentId, Map<String, List<String>> deps, int visited) {
        // Cycle detection: if we've visited more than total agents, there's a cycle
        if (visited > deps.size()) {
            return visited;
        }

        // An agent named only as a parent has no entry of its own and counts as depth 0.
        List<String> parents = deps.getOrDefault(agentId, List.of());
        if (parents.isEmpty()) {
            return 0;
        }

        int maxParentDepth = 0;
        for (String parent : parents) {
            maxParentDepth = Math.max(maxParentDepth, depthOf(parent, deps, visited + 1));
        }
        return maxParentDepth + 1;
    }

    /**
     * Check if dependencies form a linear chain (each agent depends on at most one other).
     */
    static boolean isLinearChain(TeamPlan plan) {
        Map<String, List<String>> deps = plan.dependencies();
        // An empty map is not treated as a chain.
        if (deps.isEmpty()) {
            return false;
        }

        // Every agent must have at most one dependency
        for (List<String> parents : deps.values()) {
            // Out-degree check: an agent waiting on two or more others means a join, not a chain.
            if (parents.size() > 1) {
                return false;
            }
        }

        // No agent should be depended on by more than one other agent
        Map<String, Integer> dependedOn = new HashMap<>();
        // This counts how often each agent is named as a parent. A shared parent means the graph
        // branches.
        for (List<String> parents : deps.values()) {
            for (String parent : parents) {
                dependedOn.merge(parent, 1, Integer::sum);
            }
        }
        // allMatch on an empty map is true, so entries holding only empty lists pass.
        return dependedOn.values().stream().allMatch(count -> count <= 1);
    }
}
