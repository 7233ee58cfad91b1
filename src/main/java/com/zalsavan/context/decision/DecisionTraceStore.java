package com.zalsavan.context.decision;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Stores the decision traces of agents.
 */
public interface DecisionTraceStore {

    /**
     * Figures about the stored traces.
     *
     * @param oldest the oldest trace's time, null when there are none
     * @param newest the newest trace's time, null when there are none
     */
    record DecisionTraceStatistics(
            int totalTraces,
            int uniqueAgents,
            int successfulCount,
            int failedCount,
            Instant oldest,
            Instant newest,
            Map<String, Integer> byAction,
            Map<DecisionOutcome.OutcomeStatus, Integer> byOutcome
    ) {}

    void save(DecisionTrace trace);

    Optional<DecisionTrace> findById(String traceId);

    /** The agent's traces, newest first. */
    List<DecisionTrace> findByAgent(String agentId);

    List<DecisionTrace> findRecentByAgent(String agentId, int limit);

    List<DecisionTrace> findByAction(String action);

    List<DecisionTrace> findByOutcome(DecisionOutcome.OutcomeStatus status);

    List<DecisionTrace> findByConversation(String conversationId);

    /** The agent's other traces at least this similar (0 to 1) to the reference. */
    List<DecisionTrace> findSimilar(DecisionTrace reference, double minSimilarity);

    /** @return how many traces were deleted */
    int deleteOlderThan(Instant cutoff);

    int countByAgent(String agentId);

    DecisionTraceStatistics getStatistics();
}
