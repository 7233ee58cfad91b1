/*
 * An immutable named team of agents. The compact constructor copies the members into an
 * unmodifiable list and turns null into an empty one, and the builder only gathers the three
 * values for that constructor.
 */
package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;

import java.util.List;

/**
 * A named team of agents.
 */
public record AgentGroup(String name, String description, List<Agent> members) {

    public AgentGroup {
        // List.copyOf throws on a null member, and later changes to the caller's list do not reach
        // the group.
        members = members != null ? List.copyOf(members) : List.of();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for AgentGroup.
     */
    public static final class Builder {
        private String name;
        private String description;
        /**
         * Defaults to empty, so a builder without members() still builds a group with no members.
         */
        private List<Agent> members = List.of();

        private Builder() {}

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder members(List<Agent> members) {
            this.members = members;
            return this;
        }

        public AgentGroup build() {
            return new AgentGroup(name, description, members);
        }
    }
}
