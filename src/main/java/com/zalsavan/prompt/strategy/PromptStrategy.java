package com.zalsavan.prompt.strategy;

/**
 * Prompting strategies that add a reasoning instruction to a prompt.
 */
public enum PromptStrategy {
    /** Reason step by step before answering. */
    CHAIN_OF_THOUGHT("Think through this step by step, showing your reasoning before the final answer."),
    /** Work in named stages: understand, plan, solve, check. */
    STRUCTURED_THINKING("Structure your answer in stages: Understanding, Plan, Solution, Check."),
    /** Draft, ask verification questions, then revise. */
    CHAIN_OF_VERIFICATION("Draft an answer, list questions that would verify it, answer them, then give a revised final answer."),
    /** State a confidence for the answer. */
    CONFIDENCE_WEIGHTED("End with your confidence in the answer as a percentage and what would change it."),
    /** Split into independent small sub-questions first. */
    ATOM_OF_THOUGHT("Break the problem into small independent sub-questions, answer each, then combine them."),
    /** Consider several viewpoints. */
    MULTI_PERSPECTIVE("Consider the problem from several different perspectives before concluding.");

    private final String instruction;

    PromptStrategy(String instruction) {
        this.instruction = instruction;
    }

    /**
     * The instruction this strategy adds to a prompt.
     */
    public String getInstruction() {
        return instruction;
    }
}
