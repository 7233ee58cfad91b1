package com.zalsavan.planning.llm;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses LLM responses into structured {@link LLMPlan} objects.
 *
 * <p>Supports two response formats:
 * <ol>
 *   <li><strong>JSON</strong> - a JSON object with "reasoning" and "steps" fields</li>
 *   <li><strong>Text</strong> - numbered steps in "[ActionName] Description" format</li>
 * </ol>
 *
 * <p>The parser tries JSON first. If that fails, it falls back to text parsing.
 * If both fail, returns an empty plan.
 *
 * <p>Package-private: used internally by {@link LLMDynamicPlanner}.
 */
final class PlanResponseParser {

    private static final Logger log = LoggerFactory.getLogger(PlanResponseParser.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Captures the body of the first fenced block, whether it is tagged json or untagged. The lazy
     * group stops at the first closing fence, so later blocks are never read.
     */
    private static final Pattern JSON_BLOCK = Pattern.compile(
            "```(?:json)?\\s*\\n?([\\s\\S]*?)\\n?```",
            Pattern.MULTILINE);

    /**
     * Matches lines like "1. [search] Find docs". Group 2 is the action name and group 3 is the
     * rest of the line. MULTILINE makes ^ and $ anchor at each line. The number in group 1 is
     * unused, because steps are indexed by match order.
     */
    private static final Pattern NUMBERED_STEP = Pattern.compile(
            "^\\s*(\\d+)\\.\\s*\\[([^\\]]+)\\]\\s*(.+)$",
            Pattern.MULTILINE);

    private PlanResponseParser() {
    }

    /**
     * Parses an LLM response into a {@link LLMPlan}.
     *
     * @param response the raw LLM response text
     * @param goal     the goal that was planned
     * @return the parsed plan, never null
     */
    static LLMPlan parse(String response, String goal) {
        Objects.requireNonNull(response, "response");
        Objects.requireNonNull(goal, "goal");

        // Try JSON extraction from markdown code block
        String jsonContent = extractJsonBlock(response);
        // A fenced block that fails to parse does not end parsing. The later attempts still run.
        if (jsonContent != null) {
            try {
                return parseJson(jsonContent, goal);
            } catch (Exception e) {
                log.debug("JSON parsing failed, falling back to text parsing: {}", e.getMessage());
            }
        }

        // Try direct JSON parsing
        String trimmed = response.strip();
        // parseJson reads a JSON object, so a response that is a bare top-level array fails here
        // and goes on to text parsing.
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            try {
                return parseJson(trimmed, goal);
            } catch (Exception e) {
                log.debug("Direct JSON parsing failed: {}", e.getMessage());
            }
        }

        // Fall back to text parsing
        return parseText(response, goal);
    }

    private static String extractJsonBlock(String response) {
        Matcher matcher = JSON_BLOCK.matcher(response);
        if (matcher.find()) {
            return matcher.group(1).strip();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static LLMPlan parseJson(String json, String goal) throws Exception {
        Map<String, Object> root = MAPPER.readValue(json,
                new TypeReference<Map<String, Object>>() {});

        // A field of the wrong type raises ClassCastException. The caller catches it like any
        // other parse failure.
        String reasoning = (String) root.getOrDefault("reasoning", "");
        List<Map<String, Object>> stepsRaw =
                (List<Map<String, Object>>) root.getOrDefault("steps", List.of());

        List<LLMPlanStep> steps = new ArrayList<>();
        for (int i = 0; i < stepsRaw.size(); i++) {
            Map<String, Object> stepMap = stepsRaw.get(i);
            // "action" takes precedence over "actionName". When neither is present, the step is
            // named "unknown".
            String actionName = (String) stepMap.getOrDefault("action",
                    stepMap.getOrDefault("actionName", "unknown"));
            String description = (String) stepMap.getOrDefault("description", "");
            String stepReasoning = (String) stepMap.getOrDefault("reasoning", "");

            Map<String, Object> arguments = new LinkedHashMap<>();
            Object args = stepMap.get("arguments");
            // Non-object arguments are dropped. Keys are turned into strings, so {1: "x"} becomes
            // {"1": "x"}.
            if (args instanceof Map<?, ?> argsMap) {
                for (Map.Entry<?, ?> entry : argsMap.entrySet()) {
                    arguments.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }

            // stepIndex is the step's position in the array, whatever numbering the model wrote.
            steps.add(new LLMPlanStep(i, actionName, description, arguments, stepReasoning));
        }

        return new LLMPlan(goal, steps, reasoning);
    }

    private static LLMPlan parseText(String response, String goal) {
        List<LLMPlanStep> steps = new ArrayList<>();
        Matcher matcher = NUMBERED_STEP.matcher(response);

        while (matcher.find()) {
            String actionName = matcher.group(2).strip();
            String description = matcher.group(3).strip();
            steps.add(LLMPlanStep.of(steps.size(), actionName, description));
        }

        // An unparseable response yields an empty plan rather than an exception, so parse never
        // returns null.
        if (steps.isEmpty()) {
            log.warn("Could not parse any steps from LLM response for goal: {}", goal);
        }

        return new LLMPlan(goal, steps, "");
    }
}
