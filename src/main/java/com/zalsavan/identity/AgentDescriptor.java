/*
 * Holds what describes an agent: a kind label, a system prompt, tool names and a model. A fluent
 * builder collects these and its build passes every field, with unset ones as null, to the
 * canonical constructor.
 */
package com.zalsavan.identity;

import java.util.List;

/**
 * Describes an agent to its {@link AgentPrincipalProvider}.
 *
 * @param agentClass a label for the kind of agent, not a Java class name
 */
public record AgentDescriptor(String agentClass, String systemPrompt, List<String> toolNames, String model) {

    public AgentDescriptor {
        // Copying makes the tool list unmodifiable and detached from the caller's list. A null
        // list becomes empty, and a null element makes List.copyOf throw.
        toolNames = toolNames != null ? List.copyOf(toolNames) : List.of();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for AgentDescriptor.
     */
    public static final class Builder {
        private String agentClass;
        private String systemPrompt;
        private List<String> toolNames;
        private String model;

        private Builder() {}

        public Builder agentClass(String agentClass) {
            this.agentClass = agentClass;
            return this;
        }

        public Builder systemPrompt(String systemPrompt) {
            this.systemPrompt = systemPrompt;
            return this;
        }

        /**
         * The list is kept as given here, and the copy happens only in build.
         */
        public Builder toolNames(List<String> toolNames) {
            this.toolNames = toolNames;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public AgentDescriptor build() {
            return new AgentDescriptor(agentClass, systemPrompt, toolNames, model);
        }
    }
}
