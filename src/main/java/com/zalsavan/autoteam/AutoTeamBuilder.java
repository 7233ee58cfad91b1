package com.zalsavan.autoteam;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.accountability.LiabilitySink;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.agents.groups.AgentGroup;
import com.zalsavan.identity.AgentDescriptor;
import com.zalsavan.identity.AgentPrincipalProvider;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.roles.Role;
import com.zalsavan.roles.RoleBuilder;
import com.zalsavan.tools.method.DynamicToolMethod;
import com.zalsavan.tools.method.StaticToolMethod;
import com.zalsavan.tools.method.ToolMethod;
import com.zalsavan.tools.method.ToolMethodRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for the LLM-native dynamic team composition pipeline.
 *
 * <p>The AutoTeamBuilder orchestrates:
 * <ol>
 *   <li>{@link TaskDecomposer} — LLM decomposes a task into agent configs</li>
 *   <li>{@link AgentConfigGenerator} — generates system prompts for each agent</li>
 *   <li>{@link TopologySelector} — chooses coordination formation</li>
 *   <li>Agent construction wiring — builds real {@link Agent} instances</li>
 * </ol>
 *
 * <p>Example:
 * <pre>{@code
 * var result = AutoTeamBuilder.create()
 *     .llm(myLLMClient)
 *     .toolPojos(new FileTools(), new DatabaseTools())
 *     .principalProvider(myPrincipalProvider)
 *     .authorityScope(myAuthorityScope)
 *     .temperature(0.4f)
 *     .maxAgents(5)
 *     .build("Build a REST API with authentication and write tests");
 *
 * // result.plan() contains the AI's team design reasoning
 * }</pre>
 *
 * @see TaskDecomposer
 * @see AgentConfigGenerator
 * @see TopologySelector
 */
public final class AutoTeamBuilder {

    private static final Logger log = LoggerFactory.getLogger(AutoTeamBuilder.class);
    private static final float DEFAULT_TEMPERATURE = 0.4f;
    private static final int DEFAULT_MAX_AGENTS = 10;

    private LLMClient llm;
    private final List<Object> toolPojos = new ArrayList<>();
    private final List<DynamicToolMethod> dynamicTools = new ArrayList<>();
    private float temperature = DEFAULT_TEMPERATURE;
    private int maxAgents = DEFAULT_MAX_AGENTS;
    private Function<AgentBuilder, AgentBuilder> agentCustomizer;
    private AgentPrincipalProvider principalProvider;
    private LiabilitySink liabilitySink;
    private AuthorityScope authorityScope;

    private AutoTeamBuilder() {}

    /**
     * Creates a new builder instance.
     */
    public static AutoTeamBuilder create() {
        return new AutoTeamBuilder();
    }

    /** Sets the LLM client. Required. */
    public AutoTeamBuilder llm(LLMClient llm) {
        this.llm = Objects.requireNonNull(llm, "llm");
        return this;
    }

    /** Adds POJOs containing @Tool methods. */
    public AutoTeamBuilder toolPojos(Object... pojos) {
        // Null or empty input is a no-op, and null entries are skipped silently. Dynamic tools
        // passed through llm() or dynamicTool() are instead rejected when null.
        if (pojos == null || pojos.length == 0) return this;
        for (Object pojo : pojos) {
            if (pojo != null) this.toolPojos.add(pojo);
        }
        return this;
    }

    /** Adds a single dynamic tool. */
    public AutoTeamBuilder dynamicTool(DynamicToolMethod dynamicTool) {
        this.dynamicTools.add(Objects.requireNonNull(dynamicTool, "dynamicTool"));
        return this;
    }

    /** Adds dynamic tools. */
    public AutoTeamBuilder dynamicTools(List<DynamicToolMethod> dynamicTools) {
        if (dynamicTools != null) {
            for (var dt : dynamicTools) {
                if (dt != null) this.dynamicTools.add(dt);
            }
        }
        return this;
    }

    /** Sets the LLM temperature for all pipeline stages. Default: 0.4. */
    public AutoTeamBuilder temperature(float temperature) {
        // Both ends are inclusive: 0.0 and 2.0 are accepted.
        if (temperature < 0f || temperature > 2f) {
            throw new IllegalArgumentException("Temperature must be between 0.0 and 2.0");
        }
        this.temperature = temperature;
        return this;
    }

    /** Sets the maximum number of agents the AI can propose. Default: 10. */
    public AutoTeamBuilder maxAgents(int maxAgents) {
        // The lower bound guarantees limitAgents always keeps at least one agent.
        if (maxAgents < 1) {
            throw new IllegalArgumentException("maxAgents must be at least 1");
        }
        this.maxAgents = maxAgents;
        return this;
    }

    /**
     * Sets a customizer applied to each auto-generated agent.
     *
     * @param customizer function that can modify the AgentBuilder for each agent
     */
    public AutoTeamBuilder agentCustomizer(Function<AgentBuilder, AgentBuilder> customizer) {
        this.agentCustomizer = Objects.requireNonNull(customizer, "customizer");
        return this;
    }

    /**
     * Sets the {@link AgentPrincipalProvider} used to issue a principal
     * for each auto-generated agent. Required for builds.
     */
    public AutoTeamBuilder principalProvider(AgentPrincipalProvider principalProvider) {
        this.principalProvider = Objects.requireNonNull(principalProvider, "principalProvider");
        return this;
    }

    /**
     * Sets the {@link LiabilitySink} forwarded to each auto-generated
     * agent. Optional.
     */
    public AutoTeamBuilder liabilitySink(LiabilitySink liabilitySink) {
        this.liabilitySink = Objects.requireNonNull(liabilitySink, "liabilitySink");
        return this;
    }

    /**
     * Sets the {@link AuthorityScope} forwarded to each auto-generated
     * agent. Required for builds.
     */
    public AutoTeamBuilder authorityScope(AuthorityScope authorityScope) {
        this.authorityScope = Objects.requireNonNull(authorityScope, "authorityScope");
        return this;
    }

    /**
     * Executes the full pipeline: decompose task → generate configs → select topology
     * → wire agent instances → return result.
     *
     * @param taskDescription natural language task description
     * @return the built result with AgentGroup, plan, and agent list
     * @throws IllegalStateException if no LLM is configured or accountability wiring is missing
     */
    public Result build(String taskDescription) {
        Objects.requireNonNull(taskDescription, "taskDescription");
        if (llm == null) {
            throw new IllegalStateException("LLM client is required. Call llm() before build().");
        }

        log.info("Building team for task: {}", taskDescription);

        // Step 1: Collect available tool names
        List<String> toolNames = collectToolNames();

        // Step 2: Decompose task into agent configs
        TaskDecomposer decomposer = new TaskDecomposer(llm, toolNames, temperature);
        TeamPlan plan = decomposer.decompose(taskDescription);

        // Step 3: Limit agent count if needed
        if (plan.agentCount() > maxAgents) {
            log.warn("Plan has {} agents, limiting to {}", plan.agentCount(), maxAgents);
            // Truncation happens before prompt generation, so the second LLM call only sees the
            // agents that will actually be built.
            plan = limitAgents(plan, maxAgents);
        }

        // Step 4: Generate prompts and configurations
        AgentConfigGenerator configGenerator = new AgentConfigGenerator(llm, temperature);
        plan = configGenerator.generateConfigs(plan);

        // Step 5: Select topology (may override the LLM's suggestion)
        String formation = TopologySelector.select(plan);
        plan = new TeamPlan(
                plan.taskDescription(),
                plan.teamName(),
                plan.reasoning(),
                plan.agents(),
                formation,
                plan.dependencies()
        );

        // Step 6: Build real Agent instances
        Map<String, ToolMethod> toolMap = collectToolMethods();
        List<Agent> agents = buildAgents(plan, toolMap);

        // Step 7: Create AgentGroup
        AgentGroup group = AgentGroup.builder()
                .name(plan.teamName())
                .description("Auto-generated team for: " + taskDescription)
                .members(agents)
                .build();

        log.info("Team '{}' created: {} agents, formation={}",
                plan.teamName(), agents.size(), formation);

        return new Result(group, plan, agents);
    }

    /**
     * Runs the planning stages (decomposition, prompt generation, topology selection)
     * without building agent instances.
     *
     * @param taskDescription natural language task description
     * @return the resulting team plan
     */
    public TeamPlan plan(String taskDescription) {
        Objects.requireNonNull(taskDescription, "taskDescription");
        if (llm == null) {
            throw new IllegalStateException("LLM client is required. Call llm() before plan().");
        }

        List<String> toolNames = collectToolNames();
        TaskDecomposer decomposer = new TaskDecomposer(llm, toolNames, temperature);
        // Same stages as build() steps 1–5, without the log lines. Changes to one path need
        // mirroring in the other.
        TeamPlan plan = decomposer.decompose(taskDescription);

        if (plan.agentCount() > maxAgents) {
            plan = limitAgents(plan, maxAgents);
        }

        AgentConfigGenerator configGenerator = new AgentConfigGenerator(llm, temperature);
        plan = configGenerator.generateConfigs(plan);

        String formation = TopologySelector.select(plan);
        return new TeamPlan(
                plan.taskDescription(),
                plan.teamName(),
                plan.reasoning(),
                plan.agents(),
                formation,
                plan.dependencies()
        );
    }

    // ────────────────── Private ──────────────────

    private List<Agent> buildAgents(TeamPlan plan, Map<String, ToolMethod> toolMap) {
        // Accountability wiring is non-optional: both a principal provider
        // and an authority scope must be set.
        if (principalProvider == null || authorityScope == null) {
            // Only build() reaches this check, so plan() works without accountability wiring.
            // build() makes both LLM calls before this check can fail.
            throw new IllegalStateException(
                    "AutoTeamBuilder requires accountability wiring: "
                            + "principalProvider=" + (principalProvider == null ? "missing" : "set")
                            + ", authorityScope=" + (authorityScope == null ? "missing" : "set")
                            + ". Call .principalProvider(...) and .authorityScope(...) before .build().");
        }
        List<Agent> agents = new ArrayList<>();

        // Map tool names to their owning POJOs
        Map<String, Object> pojoOwners = indexPojoOwners(toolMap);

        for (GeneratedAgentConfig config : plan.agents()) {
            // Build a Role from the generated config
            Role role = RoleBuilder.create()
                    .name(config.role())
                    .goal(config.systemPrompt().isEmpty()
                            ? "Execute assigned tasks as " + config.role()
                            : config.systemPrompt())
                    .build();

            AgentBuilder builder = AgentBuilder.create()
                    .id(config.id())
                    .llm(llm)
                    .role(role)
                    // Auto-generated agent class name carries a fixed prefix
                    .principal(principalProvider.issue(AgentDescriptor.builder()
                            .agentClass("com.zalsavan.autoteam.GeneratedAgent." + config.role())
                            .systemPrompt(config.systemPrompt())
                            .toolNames(config.toolNames())
                            .model(llm.getModel() == null ? "unknown" : llm.getModel())
                            .build()))
                    .authorityScope(authorityScope);
            if (liabilitySink != null) {
                builder.liabilitySink(liabilitySink);
            }

            // Attach each owner POJO only once
            Set<Object> attachedPojos = new HashSet<>();
            for (String toolName : config.toolNames()) {
                ToolMethod tm = toolMap.get(toolName);
                // The LLM may name tools that were never offered or do not exist. These are
                // skipped instead of failing the build.
                if (tm == null) {
                    log.debug("Tool '{}' not found for agent '{}'", toolName, config.id());
                    continue;
                }
                if (tm instanceof StaticToolMethod) {
                    Object owner = pojoOwners.get(toolName);
                    if (owner != null && attachedPojos.add(owner)) {
                        builder.toolPojos(owner);
                    }
                } else if (tm instanceof DynamicToolMethod dt) {
                    builder.dynamicTool(dt);
                }
            }

            // Apply custom customizer
            if (agentCustomizer != null) {
                // The returned builder is the one that gets built. A customizer that returns a new
                // builder discards the id, role, principal and tools set above.
                builder = agentCustomizer.apply(builder);
            }

            agents.add(builder.build());
        }

        return agents;
    }

    private List<String> collectToolNames() {
        // The order follows HashMap iteration, not registration order, so the tool list in the
        // decomposition prompt has no stable order.
        return collectToolMethods().keySet().stream().toList();
    }

    private Map<String, ToolMethod> collectToolMethods() {
        // Tools are keyed by name, so a later tool with the same name replaces an earlier one in
        // the registry's order.
        var registry = new ToolMethodRegistry(toolPojos, dynamicTools);
        Map<String, ToolMethod> byName = new HashMap<>();
        for (ToolMethod tm : registry.all()) {
            byName.put(tm.name(), tm);
        }
        return byName;
    }

    private Map<String, Object> indexPojoOwners(Map<String, ToolMethod> toolMap) {
        Map<String, Object> owners = new HashMap<>();
        for (var entry : toolMap.entrySet()) {
            // Only static tools have an owning target. Dynamic tools are attached directly in
            // buildAgents.
            if (entry.getValue() instanceof StaticToolMethod stm) {
                owners.put(entry.getKey(), stm.target());
            }
        }
        return owners;
    }

    private static TeamPlan limitAgents(TeamPlan plan, int max) {
        // Keeps the first max agents in the order the LLM listed them. The dependencies map is
        // carried over as is, so it can still name agents that were cut.
        var limited = plan.agents().subList(0, max);
        return new TeamPlan(
                plan.taskDescription(),
                plan.teamName(),
                plan.reasoning(),
                limited,
                plan.suggestedFormation(),
                plan.dependencies()
        );
    }

    // ────────────────── Result ──────────────────

    /**
     * Result of the auto-team building pipeline.
     *
     * @param group  the constructed agent group
     * @param plan   the team plan with all configurations
     * @param agents the actual agent instances
     */
    public record Result(
            AgentGroup group,
            TeamPlan plan,
            List<Agent> agents
    ) {
        public Result {
            Objects.requireNonNull(group, "group");
            Objects.requireNonNull(plan, "plan");
            // Agents are copied into an unmodifiable list, and a null list becomes empty. The
            // group and plan may not be null.
            agents = agents == null ? List.of() : List.copyOf(agents);
        }
    }
}
