package com.zalsavan.planning.tasklist;

import com.zalsavan.enums.agent.Priority;
import com.zalsavan.refinement.CompletionCriteria;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * One task of a {@link TaskList}.
 *
 * @param id          unique id; the builder makes one when none is given
 * @param name        task name
 * @param description what to do, never null
 * @param tags        tags in the order given, never null
 * @param priority    task priority, NORMAL by default
 * @param criteria    what completes the task, or null
 */
public record TaskItem(
        String id,
        String name,
        String description,
        Set<String> tags,
        Priority priority,
        CompletionCriteria criteria
) {

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public boolean hasCriteria() {
        return criteria != null;
    }

    /**
     * Builder for TaskItem.
     */
    public static final class Builder {
        private final String name;
        private String id;
        private String description = "";
        private Set<String> tags = Set.of();
        private Priority priority = Priority.NORMAL;
        private CompletionCriteria criteria;

        private Builder(String name) {
            this.name = Objects.requireNonNull(name, "name");
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder description(String description) {
            this.description = description != null ? description : "";
            return this;
        }

        public Builder tags(String... tags) {
            this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(List.of(tags)));
            return this;
        }

        public Builder priority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public Builder criteria(CompletionCriteria criteria) {
            this.criteria = criteria;
            return this;
        }

        public TaskItem build() {
            return new TaskItem(id != null ? id : UUID.randomUUID().toString(),
                    name, description, tags, priority, criteria);
        }
    }
}
