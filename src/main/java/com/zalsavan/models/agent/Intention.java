package com.zalsavan.models.agent;

import java.util.Objects;

/**
 * A task an agent has committed to, with the approach it will take.
 */
public final class Intention {
    private final String taskDescription;
    private final String approach;

    /**
     * @param approach how the task will be done; null becomes ""
     */
    public Intention(String taskDescription, String approach) {
        this.taskDescription = Objects.requireNonNull(taskDescription, "taskDescription");
        this.approach = approach != null ? approach : "";
    }

    public String getTaskDescription() {
        return taskDescription;
    }

    public String getApproach() {
        return approach;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Intention i && taskDescription.equals(i.taskDescription) && approach.equals(i.approach);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskDescription, approach);
    }

    @Override
    public String toString() {
        return "Intention{" + taskDescription + "}";
    }
}
