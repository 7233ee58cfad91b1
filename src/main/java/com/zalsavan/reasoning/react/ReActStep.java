package com.zalsavan.reasoning.react;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * A single step in the ReAct reasoning process
 * 
 * A ReAct step consists of:
 * 1. Thought: The reasoning about what to do next
 * 2. Action: The tool or action to execute (optional)
 * 3. Action Input: Input for the action (optional)
 * 4. Observation: Result from executing the action (optional)
 * 
 * These components follow the Think-Act-Observe cycle that grounds
 * LLM reasoning in real data.
 */
public final class ReActStep {
    
    /**
     * Stays 0 when the builder never sets it. Numbering is not checked for order or uniqueness.
     */
    private final int stepNumber;
    private final String thought;
    private final String action;
    private final String actionInput;
    private final String observation;
    private final Instant timestamp;
    private final Duration duration;
    
    private ReActStep(Builder builder) {
        this.stepNumber = builder.stepNumber;
        // thought is the only mandatory field, so build() without a thought fails here with a
        // NullPointerException naming "thought".
        this.thought = Objects.requireNonNull(builder.thought, "thought");
        this.action = builder.action;
        this.actionInput = builder.actionInput;
        this.observation = builder.observation;
        // An unset timestamp becomes the time build() runs, not the time the builder was created.
        this.timestamp = builder.timestamp != null ? builder.timestamp : Instant.now();
        this.duration = builder.duration;
    }
    
    /**
     * Get step number
     */
    public int getStepNumber() {
        return stepNumber;
    }
    
    /**
     * Get thought/reasoning text
     */
    public String getThought() {
        return thought;
    }
    
    /**
     * Get action name (if any)
     */
    public Optional<String> getAction() {
        return Optional.ofNullable(action);
    }
    
    /**
     * Get action input (if any)
     */
    public Optional<String> getActionInput() {
        return Optional.ofNullable(actionInput);
    }
    
    /**
     * Get observation from action execution (if any)
     */
    public Optional<String> getObservation() {
        return Optional.ofNullable(observation);
    }
    
    /**
     * Get step timestamp
     */
    public Instant getTimestamp() {
        return timestamp;
    }
    
    /**
     * Get step duration (if recorded)
     */
    public Optional<Duration> getDuration() {
        return Optional.ofNullable(duration);
    }
    
    /**
     * Check if this step has an action
     */
    public boolean hasAction() {
        return action != null;
    }
    
    /**
     * Check if this step has an observation
     */
    public boolean hasObservation() {
        return observation != null;
    }
    
    /**
     * Format step for display in conversation history
     */
    public String format() {
        StringBuilder sb = new StringBuilder();
        
        // Example output: "Thought: look up X\nAction: search\nAction Input: X\nObservation:
        // found".
        sb.append("Thought: ").append(thought);
        
        // Action Input is written only under an action. An input set without an action is left out
        // of the formatted text.
        if (action != null) {
            sb.append("\nAction: ").append(action);
            if (actionInput != null) {
                sb.append("\nAction Input: ").append(actionInput);
            }
        }
        
        // The observation is written whether or not an action is present.
        if (observation != null) {
            sb.append("\nObservation: ").append(observation);
        }
        
        return sb.toString();
    }
    
    /**
     * Create a builder
     */
    public static Builder builder() {
        return new Builder();
    }
    
    @Override
    public String toString() {
        // Leaves out the thought and observation text and only reports whether an observation
        // exists.
        return String.format("ReActStep{step=%d, action=%s, hasObservation=%s}", 
            stepNumber, action, observation != null);
    }
    
    /**
     * Nothing is validated until build(). One builder can build several steps, and each step keeps
     * the values the builder held at that moment.
     */
    public static final class Builder {
        private int stepNumber;
        private String thought;
        private String action;
        private String actionInput;
        private String observation;
        private Instant timestamp;
        private Duration duration;
        
        private Builder() {}
        
        public Builder stepNumber(int stepNumber) {
            this.stepNumber = stepNumber;
            return this;
        }
        
        public Builder thought(String thought) {
            this.thought = thought;
            return this;
        }
        
        public Builder action(String action) {
            this.action = action;
            return this;
        }
        
        public Builder actionInput(String actionInput) {
            this.actionInput = actionInput;
            return this;
        }
        
        public Builder observation(String observation) {
            this.observation = observation;
            return this;
        }
        
        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }
        
        public Builder duration(Duration duration) {
            this.duration = duration;
            return this;
        }
        
        public ReActStep build() {
            return new ReActStep(this);
        }
    }
}
