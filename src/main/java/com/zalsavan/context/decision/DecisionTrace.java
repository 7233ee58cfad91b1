/*
 * An immutable record of one agent decision. It ties together an optional context snapshot,
 * trigger, input, policy, reasoning, action and outcome, and links to a parent trace and a
 * conversation. The builder fills in a random UUID and the current instant when the id or
 * timestamp is left unset, and it requires an agent id. explainWhy walks the parts in a fixed
 * order (trigger, input, policy, reasoning, action, outcome) and writes lines only for the parts
 * present. summarize condenses the trace to one line.
 */
package com.zalsavan.context.decision;

import com.zalsavan.context.snapshot.ContextSnapshot;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * A recorded decision of an agent: what triggered it, what it rested on, how it was reasoned,
 * what was done and what came of it.
 */
public final class DecisionTrace {
    private final String traceId;
    private final String agentId;
    private final Instant timestamp;
    private final ContextSnapshot contextSnapshot;
    private final DecisionTrigger trigger;
    private final DecisionInput input;
    private final DecisionPolicy policy;
    private final DecisionReasoning reasoning;
    private final String action;
    private final DecisionOutcome outcome;
    private final String parentTraceId;
    private final String conversationId;
    private final Map<String, Object> metadata;
    private final Set<String> tags;

    private DecisionTrace(Builder builder) {
        // The id is generated at build, so calling build twice on one builder with no id set gives
        // two traces with different ids.
        this.traceId = builder.traceId != null ? builder.traceId : UUID.randomUUID().toString();
        // A trace without an agent id fails at build with a NullPointerException naming "agentId".
        this.agentId = Objects.requireNonNull(builder.agentId, "agentId");
        // An unset timestamp is taken when build runs, not when the builder was created.
        this.timestamp = builder.timestamp != null ? builder.timestamp : Instant.now();
        this.contextSnapshot = builder.contextSnapshot;
        this.trigger = builder.trigger;
        this.input = builder.input;
        this.policy = builder.policy;
        this.reasoning = builder.reasoning;
        this.action = builder.action;
        this.outcome = builder.outcome;
        this.parentTraceId = builder.parentTraceId;
        this.conversationId = builder.conversationId;
        // Metadata and tags are copied into insertion-ordered collections and wrapped, so the
        // caller cannot change them afterwards.
        this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(builder.metadata));
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(builder.tags));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTraceId() {
        return traceId;
    }

    public String getAgentId() {
        return agentId;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    /** The context before the decision, when one was taken. */
    public Optional<ContextSnapshot> getContextSnapshot() {
        return Optional.ofNullable(contextSnapshot);
    }

    public Optional<DecisionTrigger> getTrigger() {
        return Optional.ofNullable(trigger);
    }

    public Optional<DecisionInput> getInput() {
        return Optional.ofNullable(input);
    }

    public Optional<DecisionPolicy> getPolicy() {
        return Optional.ofNullable(policy);
    }

    public Optional<DecisionReasoning> getReasoning() {
        return Optional.ofNullable(reasoning);
    }

    public Optional<String> getAction() {
        return Optional.ofNullable(action);
    }

    public Optional<DecisionOutcome> getOutcome() {
        return Optional.ofNullable(outcome);
    }

    public Optional<String> getParentTraceId() {
        return Optional.ofNullable(parentTraceId);
    }

    public Optional<String> getConversationId() {
        return Optional.ofNullable(conversationId);
    }

    public Set<String> getTags() {
        return tags;
    }

    /** The trace's metadata, never null. */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * A readable account of why the decision was made.
     */
    public String explainWhy() {
        // The header line is always written, even when every optional part is absent.
        StringBuilder sb = new StringBuilder("Decision ").append(traceId).append(" by ").append(agentId).append('\n');
        getTrigger().ifPresent(t -> sb.append("Triggered by: ").append(t.description())
                .append(" (").append(t.type()).append(")\n"));
        getInput().ifPresent(i -> {
            // A null question is skipped, while each relevant belief still gets its own line.
            if (i.getQuery() != null) {
                sb.append("Question: ").append(i.getQuery()).append('\n');
            }
            i.getRelevantBeliefs().forEach(b -> sb.append("Belief: ").append(b.getContent()).append('\n'));
        });
        // Rules print only their descriptions; id, category, priority and mandatory do not appear.
        getPolicy().ifPresent(p -> {
            p.getRules().forEach(r -> sb.append("Rule: ").append(r.description()).append('\n'));
            p.getConstraints().forEach(c -> sb.append("Constraint: ").append(c).append('\n'));
        });
        getReasoning().ifPresent(r -> {
            r.getSteps().forEach(s -> sb.append("Step: ").append(s.description()).append('\n'));
            r.getConsideredAlternatives().forEach(a -> sb.append("Rejected: ").append(a.name())
                    .append(" - ").append(a.reason()).append('\n'));
            r.getAssumptions().forEach(a -> sb.append("Assumption: ").append(a).append('\n'));
            r.getUncertainties().forEach(u -> sb.append("Uncertainty: ").append(u).append('\n'));
            if (r.getSummary() != null) {
                sb.append("Reasoning: ").append(r.getSummary()).append('\n');
            }
            // Confidence is printed whenever reasoning is present; 0.75 becomes "Confidence: 75%".
            // This line ends with %n, the platform line separator, unlike the '\n' used on every
            // other line.
            sb.append(String.format("Confidence: %.0f%%%n", r.getConfidence() * 100));
        });
        getAction().ifPresent(a -> sb.append("Action: ").append(a).append('\n'));
        getOutcome().ifPresent(o -> {
            // The status is always printed, and the result and the error code and message follow
            // it only when set.
            sb.append("Outcome: ").append(o.getStatus());
            if (o.getResult() != null) {
                sb.append(" - ").append(o.getResult());
            }
            o.getError().ifPresent(e -> sb.append(" - ").append(e.code()).append(": ").append(e.message()));
            sb.append('\n');
        });
        return sb.toString();
    }

    /**
     * One line: when, what was done and how it turned out.
     */
    public String summarize() {
        // Uses the action if set, else the trigger description, else "decision". A missing outcome
        // shows as PENDING, the same as a PENDING status. Tags are appended in insertion order,
        // e.g. "[<timestamp>] deploy -> SUCCESS [prod, urgent]".
        return String.format("[%s] %s -> %s%s",
                timestamp,
                getAction().orElse(getTrigger().map(DecisionTrigger::description).orElse("decision")),
                getOutcome().map(o -> o.getStatus().name()).orElse("PENDING"),
                tags.isEmpty() ? "" : tags.stream().collect(Collectors.joining(", ", " [", "]")));
    }

    /**
     * Builder for DecisionTrace; an unset id becomes a UUID and an unset timestamp now.
     */
    public static final class Builder {
        private String traceId;
        private String agentId;
        private Instant timestamp;
        private ContextSnapshot contextSnapshot;
        private DecisionTrigger trigger;
        private DecisionInput input;
        private DecisionPolicy policy;
        private DecisionReasoning reasoning;
        private String action;
        private DecisionOutcome outcome;
        private String parentTraceId;
        private String conversationId;
        /**
         * These accumulate across calls rather than being replaced.
         */
        private final Map<String, Object> metadata = new LinkedHashMap<>();
        private final Set<String> tags = new LinkedHashSet<>();

        private Builder() {}

        public Builder traceId(String traceId) {
            this.traceId = traceId;
            return this;
        }

        public Builder agentId(String agentId) {
            this.agentId = agentId;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder contextSnapshot(ContextSnapshot contextSnapshot) {
            this.contextSnapshot = contextSnapshot;
            return this;
        }

        public Builder trigger(DecisionTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder input(DecisionInput input) {
            this.input = input;
            return this;
        }

        public Builder policy(DecisionPolicy policy) {
            this.policy = policy;
            return this;
        }

        public Builder reasoning(DecisionReasoning reasoning) {
            this.reasoning = reasoning;
            return this;
        }

        /** The action taken, may be null. */
        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder outcome(DecisionOutcome outcome) {
            this.outcome = outcome;
            return this;
        }

        public Builder parentTraceId(String parentTraceId) {
            this.parentTraceId = parentTraceId;
            return this;
        }

        /** The conversation, may be null. */
        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public Builder metadata(Map<String, Object> metadata) {
            // Null is ignored, a repeated call merges maps, and a later value replaces an earlier
            // one for the same key.
            if (metadata != null) {
                this.metadata.putAll(metadata);
            }
            return this;
        }

        public Builder tag(String tag) {
            // Duplicate tags are kept once, in the position of their first addition.
            tags.add(tag);
            return this;
        }

        public DecisionTrace build() {
            return new DecisionTrace(this);
        }
    }
}
