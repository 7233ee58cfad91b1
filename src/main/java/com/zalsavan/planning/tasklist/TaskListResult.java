package com.zalsavan.planning.tasklist;

import java.time.Duration;
import java.util.List;

/**
 * Result of executing a complete TaskList.
 *
 * @param taskListName   list name
 * @param results        per-task results
 * @param completedCount completed count
 * @param totalCount     total count
 * @param totalDuration  total execution duration
 */
public record TaskListResult(
        String taskListName,
        List<TaskResult> results,
        int completedCount,
        int totalCount,
        Duration totalDuration
) {

    /**
     * A null list becomes empty. The copy makes results immutable and independent of the caller's
     * list.
     */
    public TaskListResult {
        results = results != null ? List.copyOf(results) : List.of();
    }

    /**
     * An empty list is never "all completed", yet completionRate returns 1.0 for it. For example,
     * 3 of 4 gives 0.75.
     */
    public boolean isAllCompleted() {
        return completedCount == totalCount && totalCount > 0;
    }

    public double completionRate() {
        return totalCount == 0 ? 1.0 : (double) completedCount / totalCount;
    }
}
