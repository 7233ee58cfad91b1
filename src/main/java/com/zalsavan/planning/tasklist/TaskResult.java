package com.zalsavan.planning.tasklist;

/**
 * Result of executing a single task.
 *
 * @param taskItem       the executed task item
 * @param refinementResult refinement loop execution result
 * @param status         execution status
 * @param error          error message (null on success)
 */
public record TaskResult(
        TaskItem taskItem,
        TaskResult.RefinementResultRef refinementResult,
        TaskStatus status,
        String error
) {

    /**
     * Only completed results carry a RefinementResultRef; error is null here.
     */
    static TaskResult completed(TaskItem task, RefinementResultRef result) {
        return new TaskResult(task, result, TaskStatus.COMPLETED, null);
    }

    /**
     * Failed and skipped results have a null refinementResult. For skipped results the reason is
     * stored in the error field.
     */
    static TaskResult failed(TaskItem task, String error) {
        return new TaskResult(task, null, TaskStatus.FAILED, error);
    }

    static TaskResult skipped(TaskItem task, String reason) {
        return new TaskResult(task, null, TaskStatus.SKIPPED, reason);
    }

    /**
     * FAILED, SKIPPED and PENDING all count as not completed, so any of them triggers
     * stopOnFirstFailure.
     */
    boolean isCompleted() {
        return status == TaskStatus.COMPLETED;
    }

    /** Lightweight reference to the RefinementResult. */
    public record RefinementResultRef(
            String finalOutput,
            int iterationCount,
            boolean success,
            double finalScore
    ) {}
}
