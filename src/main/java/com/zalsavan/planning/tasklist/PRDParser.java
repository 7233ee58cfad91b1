package com.zalsavan.planning.tasklist;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.enums.agent.Priority;
import com.zalsavan.refinement.CompletionCriteria;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Parses Product Requirements Documents (PRDs) into {@link TaskList} instances.
 *
 * <p>Supports JSON format for structured PRDs. Example:
 * <pre>{@code
 * {
 *   "name": "Feature Implementation",
 *   "tasks": [
 *     {
 *       "name": "Implement Calculator",
 *       "description": "Create a calculator class with add/subtract methods",
 *       "priority": "HIGH",
 *       "criteria": {
 *         "mustContain": ["public class Calculator"],
 *         "testCommand": "mvn test -Dtest=CalculatorTest"
 *       }
 *     },
 *     {
 *       "name": "Write Tests",
 *       "description": "Write unit tests for Calculator",
 *       "criteria": {
 *         "mustContain": ["@Test"],
 *         "compilerCheck": "javac -version"
 *       }
 *     }
 *   ]
 * }
 * }</pre>
 *
 * @see TaskList
 */
public final class PRDParser {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private PRDParser() {
    }

    /**
     * Parses a PRD JSON file into a {@link TaskList}.
     *
     * @param prdFile the PRD file
     * @return the parsed task list
     * @throws IOException if file cannot be read or parsed
     */
    public static TaskList parse(Path prdFile) throws IOException {
        Objects.requireNonNull(prdFile, "prdFile");
        String json = Files.readString(prdFile);
        return parseString(json);
    }

    /**
     * Parses a PRD JSON string into a {@link TaskList}.
     *
     * @param json the PRD JSON content
     * @return the parsed task list
     * @throws IOException if JSON cannot be parsed
     */
    public static TaskList parseString(String json) throws IOException {
        Objects.requireNonNull(json, "json");

        JsonNode root = MAPPER.readTree(json);

        // A missing name becomes "Unnamed" instead of failing.
        String name = root.path("name").asText("Unnamed");
        List<TaskItem> tasks = new ArrayList<>();

        JsonNode tasksNode = root.path("tasks");
        // A missing or non-array "tasks" gives an empty task list, not an error.
        if (tasksNode.isArray()) {
            for (JsonNode taskNode : tasksNode) {
                tasks.add(parseTask(taskNode));
            }
        }

        // Every other top-level field is kept as text. For example, "version": 2 is stored as "2",
        // while a nested object or array becomes "" because asText returns that for containers.
        Map<String, Object> metadata = new LinkedHashMap<>();
        Iterator<String> fieldNames = root.fieldNames();
        while (fieldNames.hasNext()) {
            String field = fieldNames.next();
            if (!"name".equals(field) && !"tasks".equals(field)) {
                metadata.put(field, root.get(field).asText());
            }
        }

        return new TaskList(name, tasks, metadata);
    }

    private static TaskItem parseTask(JsonNode node) {
        // The id is set only when the field is present. Otherwise the builder's own id handling
        // applies.
        String id = node.has("id") ? node.get("id").asText() : null;
        String name = node.path("name").asText("Unnamed Task");
        String description = node.path("description").asText("");

        Priority priority = Priority.NORMAL;
        if (node.has("priority")) {
            try {
                // Matching is case-insensitive, so "high" becomes HIGH. Locale.ROOT keeps the
                // upper-casing independent of the default locale. An unknown name leaves NORMAL in
                // place without any error.
                priority = Priority.valueOf(node.get("priority").asText().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // Use default
            }
        }

        // LinkedHashSet drops duplicate tags and keeps them in the order first seen.
        Set<String> tags = new LinkedHashSet<>();
        JsonNode tagsNode = node.path("tags");
        if (tagsNode.isArray()) {
            for (JsonNode t : tagsNode) {
                tags.add(t.asText());
            }
        }

        CompletionCriteria criteria = parseCriteria(node.path("criteria"));

        TaskItem.Builder builder = TaskItem.builder(name)
                .description(description)
                .priority(priority)
                .tags(tags.toArray(String[]::new));

        if (id != null) {
            builder.id(id);
        }
        if (criteria != null) {
            builder.criteria(criteria);
        }
        return builder.build();
    }

    /**
     * Returns null when criteria is missing, null or has no recognised check, so the task keeps
     * whatever the builder uses by default. For example, "criteria": {} gives null.
     */
    private static CompletionCriteria parseCriteria(JsonNode node) {
        if (node.isMissingNode() || node.isNull()) {
            return null;
        }

        CompletionCriteria.Builder builder = CompletionCriteria.builder();
        boolean hasChecks = false;

        if (node.has("mustContain")) {
            JsonNode mc = node.get("mustContain");
            // A non-array mustContain is ignored and does not count as a check. The same applies
            // to mustNotContain.
            if (mc.isArray()) {
                String[] values = new String[mc.size()];
                for (int i = 0; i < mc.size(); i++) {
                    values[i] = mc.get(i).asText();
                }
                builder.mustContain(values);
                hasChecks = true;
            }
        }
        if (node.has("mustNotContain")) {
            JsonNode mnc = node.get("mustNotContain");
            if (mnc.isArray()) {
                String[] values = new String[mnc.size()];
                for (int i = 0; i < mnc.size(); i++) {
                    values[i] = mnc.get(i).asText();
                }
                builder.mustNotContain(values);
                hasChecks = true;
            }
        }
        if (node.has("testCommand")) {
            builder.testCommand(node.get("testCommand").asText());
            hasChecks = true;
        }
        if (node.has("compilerCheck")) {
            builder.compilerCheck(node.get("compilerCheck").asText());
            hasChecks = true;
        }
        if (node.has("lintCheck")) {
            builder.lintCheck(node.get("lintCheck").asText());
            hasChecks = true;
        }
        if (node.has("matchesPattern")) {
            builder.matchesPattern(node.get("matchesPattern").asText());
            hasChecks = true;
        }
        // Only a true value adds the check. "validJson": false counts as no check at all.
        if (node.has("validJson") && node.get("validJson").asBoolean()) {
            builder.validJson();
            hasChecks = true;
        }

        return hasChecks ? builder.build() : null;
    }
}
