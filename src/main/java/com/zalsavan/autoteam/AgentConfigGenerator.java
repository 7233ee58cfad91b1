/*
 * Gives each agent in a TeamPlan a system prompt, using a single LLM chat call for the whole team.
 * generateConfigs lists the task, team, formation and every agent's role, capabilities, tools,
 * lead flag and dependencies in one user message. It pairs that message with
 * PROMPT_GENERATION_SYSTEM and passes the reply to enrichPlan. enrichPlan pulls prompts out of the
 * JSON in the reply, keyed by agent id. It then builds a new plan in which any agent without a
 * usable prompt gets one from generateFallbackPrompt. Apart from the rebuilt agent configs, every
 * field of the plan is carried over unchanged.
 */
package com.zalsavan.autoteam;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates system prompts for each agent
 * in a {@link TeamPlan} using an LLM call.
 *
 * <p>Each agent receives a specialized system prompt tailored to its role,
 * capabilities, and position in the team topology.
 */
public final class AgentConfigGenerator {

    private static final Logger log = LoggerFactory.getLogger(AgentConfigGenerator.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Captures the body of a fenced block, whether or not it is tagged json. The match is lazy, so
     * only the text up to the first closing fence is captured, and enrichPlan uses only the first
     * such block.
     */
    private static final Pattern JSON_BLOCK = Pattern.compile(
            "```(?:json)?\\s*\\n?([\\s\\S]*?)\\n?```", Pattern.MULTILINE);

    /**
     * The reply format shown here is what enrichPlan parses: an "agents" array whose "id" values
     * must equal the plan's agent ids for a generated prompt to be used.
     */
    static final String PROMPT_GENERATION_SYSTEM = """
            You are a prompt engineer. Given agent role information and task context,
            generate a focused system prompt for each agent.

            RULES:
            - Each prompt should clearly define the agent's role and responsibilities
            - Include specific instructions for the agent's capabilities
            - Reference coordination requirements (dependencies on other agents)
            - Keep prompts concise but comprehensive (200-400 words)
            - Output format should be professional and actionable

            Respond ONLY with JSON:
            ```json
            {
              "agents": [
                {
                  "id": "agent-id",
                  "systemPrompt": "The generated system prompt..."
                }
              ]
            }
            ```
            """;

    private final LLMClient llm;
    /**
     * Passed to every chat call exactly as given; this class does no range check on it.
     */
    private final float temperature;

    /**
     * Creates a new config generator.
     *
     * @param llm         the LLM client for prompt generation
     * @param temperature the temperature for LLM calls
     */
    AgentConfigGenerator(LLMClient llm, float temperature) {
        this.llm = Objects.requireNonNull(llm, "llm");
        this.temperature = temperature;
    }

    /**
     * Generates system prompts for all agents in the plan.
     * Returns a new plan with populated {@code systemPrompt} fields in each agent config.
     *
     * @param plan the raw team plan from task decomposition
     * @return a new TeamPlan with enriched agent configurations
     */
    public TeamPlan generateConfigs(TeamPlan plan) {
        Objects.requireNonNull(plan, "plan");

        // With no agents there is nothing to generate, so the same plan instance is returned and
        // no LLM call is made.
        if (plan.agents().isEmpty()) {
            return plan;
        }

        String prompt = buildPrompt(plan);
        log.debug("Generating configs for {} agents", plan.agentCount());

        ChatResponse response = llm.chat(
                prompt,
                Optional.of(PROMPT_GENERATION_SYSTEM),
                Optional.empty(),
                Optional.empty(),
                temperature
        );

        String content = response.getContent();
        return enrichPlan(plan, content);
    }

    /**
     * Agents are written in plan order, each followed by a blank line, so the model can match ids
     * and roles to its output. The "Depends on" line appears only for agents that have a non-empty
     * entry in the plan's dependency map.
     */
    private String buildPrompt(TeamPlan plan) {
        StringBuilder sb = new StringBuilder();
        sb.append("Task: ").append(plan.taskDescription()).append("\n");
        sb.append("Team: ").append(plan.teamName()).append("\n");
        sb.append("Formation: ").append(plan.suggestedFormation()).append("\n\n");
        sb.append("Agents:\n");

        for (GeneratedAgentConfig agent : plan.agents()) {
            sb.append("- ID: ").append(agent.id()).append("\n");
            sb.append("  Role: ").append(agent.role()).append("\n");
            sb.append("  Capabilities: ").append(String.join(", ", agent.capabilities())).append("\n");
            sb.append("  Tools: ").append(String.join(", ", agent.toolNames())).append("\n");
            sb.append("  Is Lead: ").append(agent.isLead()).append("\n");

            List<String> deps = plan.dependencies().getOrDefault(agent.id(), List.of());
            if (!deps.isEmpty()) {
                sb.append("  Depends on: ").append(String.join(", ", deps)).append("\n");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * llmResponse must not be null, because Pattern.matcher throws on null. A fenced block takes
     * priority. Otherwise the whole reply is used only if, after stripping, it starts with "{".
     * Any other text leaves the prompt map empty, so every agent gets its fallback prompt.
     */
    @SuppressWarnings("unchecked")
    static TeamPlan enrichPlan(TeamPlan plan, String llmResponse) {
        String json = null;
        Matcher matcher = JSON_BLOCK.matcher(llmResponse);
        if (matcher.find()) {
            json = matcher.group(1).strip();
        } else {
            String trimmed = llmResponse.strip();
            if (trimmed.startsWith("{")) {
                json = trimmed;
            }
        }

        Map<String, String> promptMap = Map.of();
        if (json != null) {
            // Any failure here is caught, including invalid JSON and a ClassCastException from a
            // non-string id or a non-object agent entry. Because promptMap is assigned only after
            // the loop finishes, a failure part-way through discards every prompt parsed before
            // it.
            try {
                Map<String, Object> data = MAPPER.readValue(json, new TypeReference<>() {});
                List<Map<String, Object>> agentMaps = (List<Map<String, Object>>)
                        data.getOrDefault("agents", List.of());

                var prompts = new HashMap<String, String>();
                for (var agentMap : agentMaps) {
                    String id = (String) agentMap.get("id");
                    String systemPrompt = (String) agentMap.get("systemPrompt");
                    // Entries that lack an id or a systemPrompt are skipped. If an id appears
                    // twice, the later entry overwrites the earlier one.
                    if (id != null && systemPrompt != null) {
                        prompts.put(id, systemPrompt);
                    }
                }
                promptMap = Map.copyOf(prompts);
            } catch (Exception e) {
                log.warn("Could not parse prompt generation response: {}", e.getMessage());
            }
        }

        // Build enriched configs: merge LLM-generated prompts with defaults
        List<GeneratedAgentConfig> enriched = new ArrayList<>();
        for (GeneratedAgentConfig agent : plan.agents()) {
            // For example, a reply that gives a prompt only for "coder" leaves a "tester" agent
            // with its fallback text. Agents the reply names but the plan lacks are ignored, and
            // agent order follows the plan.
            String prompt = promptMap.getOrDefault(agent.id(), generateFallbackPrompt(agent, plan));
            enriched.add(new GeneratedAgentConfig(
                    agent.id(),
                    agent.role(),
                    prompt,
                    agent.toolNames(),
                    agent.capabilities(),
                    agent.parameters()
            ));
        }

        return new TeamPlan(
                plan.taskDescription(),
                plan.teamName(),
                plan.reasoning(),
                enriched,
                plan.suggestedFormation(),
                plan.dependencies()
        );
    }

    /**
     * Generates a fallback system prompt for an agent when no LLM-generated prompt is available.
     */
    static String generateFallbackPrompt(GeneratedAgentConfig agent, TeamPlan plan) {
        // For role "Reviewer", task "Check PR", capabilities ["style"], no tools and not lead, the
        // result is "You are Reviewer.\n\nTask: Check PR\n\nYour capabilities:\n- style\n\nProvide
        // clear, actionable output…". The capability and tool sections are omitted when their
        // lists are empty.
        var sb = new StringBuilder();
        sb.append("You are ").append(agent.role()).append(".\n\n");
        sb.append("Task: ").append(plan.taskDescription()).append("\n\n");

        if (!agent.capabilities().isEmpty()) {
            sb.append("Your capabilities:\n");
            for (String cap : agent.capabilities()) {
                sb.append("- ").append(cap).append("\n");
            }
            sb.append("\n");
        }

        if (!agent.toolNames().isEmpty()) {
            sb.append("Available tools: ").append(String.join(", ", agent.toolNames())).append("\n\n");
        }

        if (agent.isLead()) {
            sb.append("You are the team lead. Coordinate the work of other team members ");
            sb.append("and synthesize their contributions into a cohesive result.\n");
        }

        sb.append("Provide clear, actionable output for your assigned responsibilities.");
        return sb.toString();
    }
}
