package com.zalsavan.planning.llm;

/**
 * The result of executing a single {@link LLMPlanStep}.
 *
 * @param success whether the step succeeded
 * @param output  the step's output text
 * @param error   error message if the step failed, null on success
 *
 * @see StepExecutor
 */
public record StepExecutionResult(
        boolean success,
        String output,
        String error
) {

    public StepExecutionResult {
        output = output != null ? output : "";
        // A success always has a null error, even if one was passed in. A failure always has one,
        // and a missing message becomes "Unknown error". Output is never null.
        error = success ? null : (error != null ? error : "Unknown error");
    }

    /**
     * Creates a success result.
     *
     * @param output the step output
     * @return success result
     */
    public static StepExecutionResult success(String output) {
        return new StepExecutionResult(true, output, null);
    }

    /**
     * Creates a failure result.
     *
     * @param error the error message
     * @return failure result
     */
    public static StepExecutionResult failure(String error) {
        return new StepExecutionResult(false, "", error);
    }

    /**
     * Creates a failure result with partial output.
     *
     * @param output partial output
     * @param error  the error message
     * @return failure result
     */
    public static StepExecutionResult failure(String output, String error) {
        return new StepExecutionResult(false, output, error);
    }
}
