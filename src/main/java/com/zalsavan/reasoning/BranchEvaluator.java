package com.zalsavan.reasoning;

import com.zalsavan.llm.LLMClient;

/**
 * Evaluates thought quality.
 */
public interface BranchEvaluator {

    /**
     * Evaluate a thought node's promise.
     *
     * @param node node to evaluate
     * @param goal the ultimate goal
     * @return quality score 0-1
     */
    double evaluate(Evaluable node, String goal);

    /**
     * LLM-based evaluator.
     */
    static BranchEvaluator llm(LLMClient client) {
        return new LLMBranchEvaluator(client);
    }

    /**
     * Heuristic evaluator (no LLM calls).
     */
    static BranchEvaluator heuristic() {
        return new HeuristicBranchEvaluator();
    }

    /**
     * Combine multiple evaluators.
     */
    static BranchEvaluator combined(BranchEvaluator... evaluators) {
        // Plain mean with equal weight per evaluator, e.g. 0.8 and 0.4 give 0.6. With no
        // evaluators this is 0.0/0 and yields NaN.
        return (node, goal) -> {
            double sum = 0.0;
            for (BranchEvaluator eval : evaluators) {
                sum += eval.evaluate(node, goal);
            }
            return sum / evaluators.length;
        };
    }
}
