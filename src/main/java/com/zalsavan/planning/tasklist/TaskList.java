package com.zalsavan.planning.tasklist;

import com.zalsavan.planning.PlanningAction;
import com.zalsavan.refinement.CompletionCriteria;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An ordered list of task items for a refinement workflow.
 *
 * <p>Conceptually similar to a PRD (Product Requirements Document),
 * a TaskList defines what needs to be built and how to verify
 * each piece. Each {@link TaskItem} has completion criteria
 * used for verification.
 *
 * <pre>{@code
 * TaskList tasks = TaskList.of("Feature Implementation", List.of(
 *     TaskItem.builder("Implement Calculator")
 *         .description("Create a calculator class with add/subtract")
 *         .criteria(CompletionCriteria.builder()
 *             .mustContain("public class Calculator")
 *             .testCommand("mvn test -Dtest=CalculatorTest")
 *             .build())
 *         .build()));
 * }</pre>
 *
 * @param name     descriptive name for this task list
 * @param tasks    ordered list of tasks to execute
 * @param metadata additional metadata
 *
 * @see TaskItem
 * @see PRDParser
 */
public record TaskList(
        String name,
        List<TaskItem> tasks,
        Map<String, Object> metadata
) {

    public TaskList {
        // Only the name is required. Null tasks or metadata become empty.
        Objects.requireNonNull(name, "name");
        // List.copyOf takes an unmodifiable snapshot and throws on null task entries. Map.copyOf
        // does the same for null metadata keys or values.
        tasks = tasks != null ? List.copyOf(tasks) : List.of();
        metadata = metadata != null ? Map.copyOf(metadata) : Map.of();
    }

    /**
     * Creates a task list with no initial metadata.
     *
     * @param name  the task list name
     * @param tasks the ordered tasks
     * @return the task list
     */
    public static TaskList of(String name, List<TaskItem> tasks) {
        return new TaskList(name, tasks, Map.of());
    }

    /**
     * Creates a task list from a list of planning actions.
     *
     * <p>Bridges with planner output given as {@link PlanningAction} instances.
     *
     * @param name    the task list name
     * @param actions the planning actions
     * @return the task list
     */
    public static TaskList fromPlannerOutput(String name,
                                              List<PlanningAction> actions) {
        // Only actions is checked here. A null name fails in the constructor.
        Objects.requireNonNull(actions, "actions");
        // Exactly one task is created per action, in the same order as the actions.
        List<TaskItem> items = actions.stream()
                .map(action -> actionToTask(action))
                .toList();
        // Tasks built here are marked with metadata source=planner, which tells them apart from
        // parsed PRDs.
        return new TaskList(name, items, Map.of("source", "planner"));
    }

    private static TaskItem actionToTask(PlanningAction action) {
        TaskItem.Builder builder = TaskItem.builder(action.name())
                .description(action.description())
                .tags(action.tags().toArray(String[]::new));

        // If the planning action has a postcondition, create a basic criteria check
        if (action.hasPostcondition()) {
            // The check passes when the output contains the postcondition. No parsing or
            // normalisation happens. The lambda captures the action, so the postcondition is read
            // each time the check runs.
            builder.criteria(CompletionCriteria.builder()
                    .customCheck("postcondition", output ->
                            output.contains(action.postcondition()),
                            "Postcondition not met: " + action.postcondition())
                    .build());
        }

        return builder.build();
    }

    /**
     * Returns the number of tasks.
     *
     * @return task count
     */
    public int size() {
        return tasks.size();
    }

    /**
     * Returns true if there are no tasks.
     *
     * @return empty check
     */
    public boolean isEmpty() {
        return tasks.isEmpty();
    }
}
