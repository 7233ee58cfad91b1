/*
 * Runs the tasks of a TaskList in list order, each through its own RefinementLoop, starting from
 * an input made of the task's name, description and any prior learnings held in the optional
 * ProgressMemory. Both execute overloads wrap their agent or LLM client in a
 * TaskExecutionFunction, and executeInternal runs the shared per-task loop. A successful task
 * yields a completed result and a stored learning; an unsuccessful or throwing task yields a
 * failed result. The callback sees each result, and when stopOnFirstFailure is set, the tasks
 * after a failure are marked skipped. All settings come from the Builder.
 */
package com.zalsavan.planning.tasklist;

import com.zalsavan.agents.Agent;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.refinement.CompletionCriteria;
import com.zalsavan.refinement.RefinementLoop;
import com.zalsavan.refinement.RefinementResult;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes a TaskList using RefinementLoop for each task and records learnings in ProgressMemory.
 */
public final class TaskListExecutor {

    private static final Logger log = LoggerFactory.getLogger(TaskListExecutor.class);

    private final TaskList taskList;
    private final ProgressMemory progressMemory;
    private final int maxIterationsPerTask;
    private final Duration timeoutPerTask;
    private final Consumer<TaskResult> onTaskComplete;
    private final boolean stopOnFirstFailure;

    private TaskListExecutor(Builder builder) {
        // Only the task list is required; progressMemory and onTaskComplete may stay null, which
        // turns off learnings and callbacks.
        this.taskList = Objects.requireNonNull(builder.taskList, "taskList");
        this.progressMemory = builder.progressMemory;
        this.maxIterationsPerTask = builder.maxIterationsPerTask;
        this.timeoutPerTask = builder.timeoutPerTask;
        this.onTaskComplete = builder.onTaskComplete;
        this.stopOnFirstFailure = builder.stopOnFirstFailure;
    }

    public static Builder builder() { return new Builder(); }

    /** Executes all tasks using the given agent. */
    public TaskListResult execute(Agent agent) {
        Objects.requireNonNull(agent, "agent");
        // Both execute overloads reduce the RefinementResult to a RefinementResultRef, so the
        // per-task loop, callbacks and skipping are shared. The loop refines the model's first
        // answer to the task input, since it treats its input as a candidate output.
        return executeInternal((task, input) -> {
            RefinementResult result = buildLoop(task).execute(agent, agent.chat(input));
            return new TaskResult.RefinementResultRef(result.finalOutput(), result.iterationCount(), result.isSuccess(), result.getFinalScore());
        });
    }

    /** Executes all tasks using the given LLM client. */
    public TaskListResult execute(LLMClient llm) {
        Objects.requireNonNull(llm, "llm");
        // As with the agent overload, the loop starts from the content of the client's first reply
        // to the task input.
        return executeInternal((task, input) -> {
            RefinementResult result = buildLoop(task).execute(llm, llm.chat(input).getContent());
            return new TaskResult.RefinementResultRef(result.finalOutput(), result.iterationCount(), result.isSuccess(), result.getFinalScore());
        });
    }

    @FunctionalInterface
    private interface TaskExecutionFunction {
        TaskResult.RefinementResultRef execute(TaskItem task, String context);
    }

    private TaskListResult executeInternal(TaskExecutionFunction executor) {
        log.info("Starting task list execution: {} ({} tasks)", taskList.name(), taskList.size());
        Instant start = Instant.now();
        List<TaskResult> results = new ArrayList<>();
        // Counts only successful tasks and becomes completedCount. For example, if task two of
        // four fails with stopOnFirstFailure set, the results are completed, failed, skipped and
        // skipped, so completedCount is 1 of 4.
        int completed = 0;

        for (TaskItem task : taskList.tasks()) {
            // Each pass adds exactly one result, so results.size() + 1 is the 1-based position of
            // the current task.
            log.info("Executing task [{}/{}]: {}", results.size() + 1, taskList.size(), task.name());
            TaskResult result;
            try {
                String context = buildTaskInput(task);
                TaskResult.RefinementResultRef ref = executor.execute(task, context);
                if (ref.success()) {
                    result = TaskResult.completed(task, ref);
                    completed++;
                    recordLearning(task, ref);
                } else {
                    result = TaskResult.failed(task, "Refinement did not meet criteria");
                }
            } catch (Exception e) {
                log.error("Task '{}' failed with exception", task.name(), e);
                // The error text is the exception message, which may be null.
                result = TaskResult.failed(task, e.getMessage());
            }
            results.add(result);
            // The callback runs outside the try block, so an exception it throws leaves execute.
            // It fires for the failing task but not for the tasks skipped below.
            if (onTaskComplete != null) onTaskComplete.accept(result);
            if (stopOnFirstFailure && !result.isCompleted()) {
                log.warn("Stopping on first failure at task: {}", task.name());
                // Results line up with taskList.tasks() by index, so results.size() is the index
                // of the next unrun task. If the failure is at index 1 of 4, indexes 2 and 3 are
                // marked skipped.
                for (int i = results.size(); i < taskList.size(); i++)
                    results.add(TaskResult.skipped(taskList.tasks().get(i), "Skipped due to prior failure"));
                break;
            }
        }

        return new TaskListResult(taskList.name(), results, completed, taskList.size(),
                Duration.between(start, Instant.now()));
    }

    private RefinementLoop buildLoop(TaskItem task) {
        // The loop's task text is "name: description", so an empty description leaves a trailing
        // ": ".
        RefinementLoop.Builder b = RefinementLoop.builder()
                .task(task.name() + ": " + task.description())
                .maxIterations(maxIterationsPerTask)
                .timeout(timeoutPerTask);
        if (task.hasCriteria()) {
            b.completionCriteria(task.criteria());
        } else {
            // Tasks without their own criteria get whatever an empty CompletionCriteria builder
            // produces.
            b.completionCriteria(CompletionCriteria.builder().build());
        }
        return b.build();
    }

    private String buildTaskInput(TaskItem task) {
        StringBuilder sb = new StringBuilder();
        sb.append("## Task: ").append(task.name()).append("\n\n");
        if (!task.description().isEmpty()) sb.append(task.description()).append("\n\n");
        if (progressMemory != null) {
            String context;
            // Learnings that match the task's tags are used first, numbered from 1. With no tags
            // or no match, the whole memory context prompt is used instead.
            if (!task.tags().isEmpty()) {
                List<ProgressMemory.Learning> relevant = progressMemory.getRelevantLearnings(task.tags());
                if (!relevant.isEmpty()) {
                    StringBuilder cb = new StringBuilder("## Relevant Prior Learnings\n\n");
                    for (int i = 0; i < relevant.size(); i++)
                        cb.append(i + 1).append(". ").append(relevant.get(i).content()).append("\n");
                    context = cb.toString();
                } else {
                    context = progressMemory.buildContextPrompt();
                }
            } else {
                context = progressMemory.buildContextPrompt();
            }
            // An empty context adds nothing, so without learnings the input is only the heading
            // and description.
            if (!context.isEmpty()) sb.append(context).append("\n");
        }
        return sb.toString();
    }

    private void recordLearning(TaskItem task, TaskResult.RefinementResultRef ref) {
        // Learnings come only from successful runs with a non-null output and a configured memory.
        if (progressMemory == null || ref.finalOutput() == null) return;
        // For example, "Task 'parse' completed in 3 iterations (score: 0.87)".
        String summary = String.format("Task '%s' completed in %d iterations (score: %.2f)",
                task.name(), ref.iterationCount(), ref.finalScore());
        // The learning is stored under the task id with the task's tags, so later tasks that share
        // a tag can find it through getRelevantLearnings.
        progressMemory.recordLearning(task.id(), summary, task.tags());
    }

    /** Builder for TaskListExecutor. */
    public static final class Builder {
        private TaskList taskList;
        private ProgressMemory progressMemory;
        /**
         * The defaults are 5 iterations and 10 minutes per task, and the run continues after
         * failures.
         */
        private int maxIterationsPerTask = 5;
        private Duration timeoutPerTask = Duration.ofMinutes(10);
        private Consumer<TaskResult> onTaskComplete;
        private boolean stopOnFirstFailure = false;

        private Builder() {}

        public Builder taskList(TaskList taskList) { this.taskList = taskList; return this; }
        public Builder progressMemory(ProgressMemory progressMemory) { this.progressMemory = progressMemory; return this; }
        public Builder maxIterationsPerTask(int max) {
            if (max < 1) throw new IllegalArgumentException("maxIterationsPerTask must be >= 1");
            this.maxIterationsPerTask = max;
            return this;
        }
        /**
         * The timeout must not be null, while the other setters accept null.
         */
        public Builder timeoutPerTask(Duration timeout) { this.timeoutPerTask = Objects.requireNonNull(timeout, "timeout"); return this; }
        public Builder onTaskComplete(Consumer<TaskResult> callback) { this.onTaskComplete = callback; return this; }
        public Builder stopOnFirstFailure(boolean stop) { this.stopOnFirstFailure = stop; return this; }
        public TaskListExecutor build() { return new TaskListExecutor(this); }
    }
}
