/*
 * Turns a free-text task into a TeamPlan by asking an LLM for a JSON team design and parsing its
 * reply. decompose builds a user message from the task and the known tool names and sends it with
 * DECOMPOSITION_SYSTEM_PROMPT in one chat call. It hands the reply text to parseResponse.
 * parseResponse takes the JSON from the first fenced block, or from a reply that starts with "{",
 * and parseJson maps it to agent configs, a formation and a dependency map. When no JSON is found
 * or parsing throws, a single-agent fallback plan is returned, so bad reply content never escapes
 * as an exception.
 */
package com.zalsavan.autoteam;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decomposes a task description into a team of agent configurations
 * using an LLM call.
 *
 * <p>The decomposer sends a structured prompt to the LLM asking it to
 * analyze the task and propose the minimum number of agents needed,
 * with their roles, capabilities, and coordination topology.
 *
 * <p>The LLM response is parsed into a {@link TeamPlan} containing
 * serializable agent configurations.
 */
public final class TaskDecomposer {

    private static final Logger log = LoggerFactory.getLogger(TaskDecomposer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Captures the body of the first fenced block, with or without a json tag. The lazy group
     * stops at the first closing fence.
     */
    private static final Pattern JSON_BLOCK = Pattern.compile(
            "```(?:json)?\\s*\\n?([\\s\\S]*?)\\n?```", Pattern.MULTILINE);

    /**
     * The field names in this format are the keys parseJson reads. Any that the model leaves out
     * are replaced by parseJson's defaults.
     */
    static final String DECOMPOSITION_SYSTEM_PROMPT = """
            You are a team architect. Given a task description and optionally a list of available tools,
            decompose the task into a team of specialized AI agents.

            RULES:
            - Each agent should have a clear, focused role
            - Minimize the number of agents (prefer fewer, more capable agents)
            - Identify dependencies between agents (who needs whose output)
            - Suggest a coordination formation: PARALLEL, SEQUENTIAL, or HIERARCHICAL
            - If one agent needs to coordinate others, mark it as lead (isLead: true)

            Respond ONLY with JSON in this format:
            ```json
            {
              "teamName": "descriptive team name",
              "reasoning": "why this team structure was chosen",
              "suggestedFormation": "PARALLEL|SEQUENTIAL|HIERARCHICAL",
              "agents": [
                {
                  "id": "agent-id",
                  "role": "Role Name",
                  "capabilities": ["capability1", "capability2"],
                  "toolNames": ["tool_name1"],
                  "isLead": false
                }
              ],
              "dependencies": {
                "agent-id": ["depends-on-agent-id"]
              }
            }
            ```
            """;

    private final LLMClient llm;
    private final List<String> availableToolNames;
    private final float temperature;

    /**
     * Creates a new task decomposer.
     *
     * @param llm              the LLM client for decomposition
     * @param availableToolNames names of available tools for matching
     * @param temperature      the temperature for LLM calls
     */
    TaskDecomposer(LLMClient llm, List<String> availableToolNames, float temperature) {
        this.llm = Objects.requireNonNull(llm, "llm");
        // The list is copied, so later changes by the caller do not affect prompts. A null list
        // means no tools, and a null element makes List.copyOf throw.
        this.availableToolNames = availableToolNames == null ? List.of() : List.copyOf(availableToolNames);
        this.temperature = temperature;
    }

    /**
     * Decomposes a task description into a team plan via LLM.
     *
     * @param taskDescription natural language task description
     * @return the team plan with agent configurations
     */
    public TeamPlan decompose(String taskDescription) {
        Objects.requireNonNull(taskDescription, "taskDescription");

        String prompt = buildPrompt(taskDescription);
        log.debug("Decomposing task: {}", taskDescription);

        // A single chat call per decomposition. Only getContent of the response is used
        // afterwards.
        ChatResponse response = llm.chat(
                prompt,
                Optional.of(DECOMPOSITION_SYSTEM_PROMPT),
                Optional.empty(),
                Optional.empty(),
                temperature
        );

        String content = response.getContent();
        TeamPlan plan = parseResponse(content, taskDescription);
        log.info("Decomposed task into {} agents with formation: {}",
                plan.agentCount(), plan.suggestedFormation());
        return plan;
    }

    private String buildPrompt(String taskDescription) {
        var sb = new StringBuilder();
        sb.append("Task: ").append(taskDescription).append("\n\n");

        // The tool section is omitted entirely when no tool names were given, leaving just the
        // task line.
        if (!availableToolNames.isEmpty()) {
            sb.append("Available tools:\n");
            for (String tool : availableToolNames) {
                sb.append("- ").append(tool).append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Parses the LLM response into a TeamPlan. Attempts JSON extraction,
     * then falls back to a single-agent plan if parsing fails.
     */
    static TeamPlan parseResponse(String response, String taskDescription) {
        Objects.requireNonNull(response, "response");

        // A fenced block wins over raw text. A reply such as "Here it is: {…}" has no fence and
        // does not start with "{", so it goes straight to the fallback plan.
        String json = extractJsonBlock(response);
        if (json == null) {
            String trimmed = response.strip();
            if (trimmed.startsWith("{")) {
                json = trimmed;
            }
        }

        if (json != null) {
            // Any exception is caught, such as malformed JSON, a field of the wrong type causing a
            // ClassCastException, or a null formation, and the single-agent fallback is returned
            // instead.
            try {
                return parseJson(json, taskDescription);
            } catch (Exception e) {
                log.warn("JSON parsing failed, creating fallback plan: {}", e.getMessage());
            }
        }

        // Fallback: single general-purpose agent
        log.debug("Could not parse structured response, creating single-agent fallback");
        return createFallbackPlan(taskDescription);
    }

    private static String extractJsonBlock(String response) {
        Matcher matcher = JSON_BLOCK.matcher(response);
        if (matcher.find()) {
            return matcher.group(1).strip();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static TeamPlan parseJson(String json, String taskDescription) throws Exception {
        Map<String, Object> data = MAPPER.readValue(json, new TypeReference<>() {});

        // getOrDefault applies only when a key is absent. A key present with JSON null yields
        // null, which for suggestedFormation makes toUpperCase throw, and the fallback plan
        // follows.
        String teamName = (String) data.getOrDefault("teamName", "Generated Team");
        String reasoning = (String) data.getOrDefault("reasoning", "");
        String formation = (String) data.getOrDefault("suggestedFormation", "PARALLEL");

        List<Map<String, Object>> agentMaps = (List<Map<String, Object>>) data.getOrDefault("agents", List.of());
        List<GeneratedAgentConfig> agents = new ArrayList<>();

        for (var agentMap : agentMaps) {
            // The default id uses the number of agents already added. For example, a third entry
            // without an "id" becomes "agent-2". The system prompt is left empty for
            // AgentConfigGenerator to fill later.
            String id = (String) agentMap.getOrDefault("id", "agent-" + agents.size());
            String role = (String) agentMap.getOrDefault("role", "Agent");
            List<String> capabilities = toStringList(agentMap.get("capabilities"));
            List<String> toolNames = toStringList(agentMap.get("toolNames"));
            Map<String, Object> params = new HashMap<>();

            Object isLead = agentMap.get("isLead");
            // Only a JSON boolean true marks a lead. A string "true" is ignored, and params holds
            // the "isLead" key only when it is set.
            if (Boolean.TRUE.equals(isLead)) {
                params.put("isLead", true);
            }

            agents.add(new GeneratedAgentConfig(id, role, "", toolNames, capabilities, params));
        }

        Map<String, List<String>> dependencies = new HashMap<>();
        Object depsRaw = data.get("dependencies");
        // Dependencies are optional. A non-object value is ignored. Keys are stringified, and a
        // value that is not a list becomes an empty list.
        if (depsRaw instanceof Map<?, ?> depsMap) {
            for (var entry : depsMap.entrySet()) {
                String key = String.valueOf(entry.getKey());
                dependencies.put(key, toStringList(entry.getValue()));
            }
        }

        return new TeamPlan(
                taskDescription,
                teamName,
                reasoning,
                agents,
                formation.toUpperCase(Locale.ROOT),
                dependencies
        );
    }

    private static List<String> toStringList(Object value) {
        // Each element is converted with String.valueOf, so [3, null] becomes ["3", "null"].
        // Anything that is not a list yields an empty list.
        if (value instanceof List<?> list) {
            return list.stream()
                    .map(String::valueOf)
                    .toList();
        }
        return List.of();
    }

    /**
     * A single non-lead agent with no tools, an empty system prompt and no dependencies, in
     * PARALLEL formation. The task text is kept so later stages can still use it.
     */
    private static TeamPlan createFallbackPlan(String taskDescription) {
        var agent = new GeneratedAgentConfig(
                "general-agent",
                "General Assistant",
                "",
                List.of(),
                List.of("general task execution"),
                Map.of()
        );
        return new TeamPlan(
                taskDescription,
                "Default Team",
                "Fallback: could not decompose task, using single general agent",
                List.of(agent),
                "PARALLEL",
                Map.of()
        );
    }
}
