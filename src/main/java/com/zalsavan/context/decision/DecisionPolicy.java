package com.zalsavan.context.decision;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules and constraints a decision followed.
 */
public final class DecisionPolicy {
    private final List<PolicyRule> rules;
    private final List<String> constraints;

    /**
     * One rule; higher priority is more important, a mandatory rule must not be broken.
     */
    public record PolicyRule(String id, String description, String category, int priority, boolean mandatory) {}

    private DecisionPolicy(Builder builder) {
        this.rules = List.copyOf(builder.rules);
        this.constraints = List.copyOf(builder.constraints);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static DecisionPolicy empty() {
        return builder().build();
    }

    public List<PolicyRule> getRules() {
        return rules;
    }

    public List<String> getConstraints() {
        return constraints;
    }

    /**
     * Builder for DecisionPolicy.
     */
    public static final class Builder {
        private final List<PolicyRule> rules = new ArrayList<>();
        private final List<String> constraints = new ArrayList<>();

        private Builder() {}

        public Builder rule(PolicyRule rule) {
            rules.add(rule);
            return this;
        }

        /**
         * Add a rule numbered in order, in the general category, the source noted in its id.
         */
        public Builder rule(String description, String source) {
            String id = (source != null ? source : "rule") + "-" + (rules.size() + 1);
            return rule(new PolicyRule(id, description, "general", 0, false));
        }

        public Builder constraint(String constraint) {
            constraints.add(constraint);
            return this;
        }

        public DecisionPolicy build() {
            return new DecisionPolicy(this);
        }
    }
}
