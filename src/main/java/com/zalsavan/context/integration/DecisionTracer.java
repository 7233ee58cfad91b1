package com.zalsavan.context.integration;

import com.zalsavan.context.decision.DecisionInput;
import com.zalsavan.context.decision.DecisionOutcome;
import com.zalsavan.context.decision.DecisionReasoning;
import com.zalsavan.context.decision.DecisionTrace;
import com.zalsavan.context.decision.DecisionTraceStore;
import com.zalsavan.context.decision.DecisionTrigger;
import com.zalsavan.context.snapshot.ContextSnapshot;
import com.zalsavan.context.snapshot.SnapshotTrigger;
import com.zalsavan.models.agent.Belief;
import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.Intention;
import com.zalsavan.state.StateException;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles decision trace creation and analysis for an agent.
 *
 * <p>It focuses solely on traced execution, trace creation, and decision
 * analysis operations.
 */
final class DecisionTracer {

    private static final Logger logger = LoggerFactory.getLogger(DecisionTracer.class);

    private final String agentId;
    private final DecisionTraceStore traceStore;
    private final BDIContextMapper bdiMapper;

    /**
     * Creates a new DecisionTracer (package-private for internal use).
     *
     * @param agentId the agent identifier
     * @param traceStore the store for persisting decision traces
     * @param bdiMapper the BDI context mapper
     */
    DecisionTracer(String agentId, DecisionTraceStore traceStore, BDIContextMapper bdiMapper) {
        this.agentId = Objects.requireNonNull(agentId, "Agent ID cannot be null");
        this.traceStore = Objects.requireNonNull(traceStore, "Trace store cannot be null");
        this.bdiMapper = Objects.requireNonNull(bdiMapper, "BDI mapper cannot be null");
    }

    /**
     * Executes a decision with full tracing.
     *
     * @param <T> the result type
     * @param description what the agent is deciding
     * @param operation the operation to trace
     * @param beliefs current beliefs
     * @param desires current desires
     * @param intentions current intentions
     * @param snapshotCreator function to create snapshots
     * @param currentConversationId the current conversation ID
     * @return the operation result
     */
    <T> T executeWithTrace(String description, Supplier<T> operation,
                           Supplier<List<Belief>> beliefs,
                           Supplier<List<Desire>> desires,
                           Supplier<List<Intention>> intentions,
                           SnapshotCreator snapshotCreator,
                           String currentConversationId) {
        // Start time is taken before the pre-decision snapshot and the BDI mapping, so the
        // recorded execution time covers that setup work as well as the operation.
        Instant startTime = Instant.now();

        // Capture pre-state
        ContextSnapshot preSnapshot = snapshotCreator.create(
                SnapshotTrigger.PRE_DECISION, beliefs.get(), desires.get(), intentions.get());

        // Create decision input
        DecisionInput input = bdiMapper.mapBeliefsToInput(beliefs.get(), description);

        // Map desires to goal and pick the primary intention
        bdiMapper.mapDesiresToGoal(desires.get());
        // The primary intention is fixed before the operation runs, so reasoning and action
        // describe the intention held at decision time, not afterwards.
        List<Intention> intentionList = intentions.get();
        // An empty intention list yields null, which reaches both createReasoning and
        // mapIntentionToAction.
        Intention primaryIntention = intentionList.isEmpty() ? null : intentionList.get(0);

        // Execute operation
        T result = null;
        Exception operationError = null;
        try {
            // Only Exception is caught; an Error escapes at once, with no post snapshot and no
            // saved trace.
            result = operation.get();
        } catch (Exception e) {
            operationError = e;
            // Only the message is logged here; the exception itself is kept and rethrown after the
            // trace is saved.
            logger.warn("Operation failed during traced execution: {}", e.getMessage());
        }

        // End time is taken before the post snapshot, so snapshot work after the operation is not
        // counted.
        Instant endTime = Instant.now();

        // Capture post-state
        snapshotCreator.create(
                SnapshotTrigger.POST_DECISION, beliefs.get(), desires.get(), intentions.get());

        // Create reasoning
        DecisionReasoning reasoning = bdiMapper.createReasoning(beliefs.get(), desires.get(), primaryIntention);

        // Create outcome
        DecisionOutcome outcome;
        if (operationError != null) {
            // The error detail is the exception message, which may be null.
            outcome = DecisionOutcome.failure()
                    .error("EXECUTION_ERROR", operationError.getMessage())
                    .executionTime(Duration.between(startTime, endTime))
                    .build();
        } else {
            // A null result is recorded as "completed", so a null result and a literal "completed"
            // string look the same in the trace.
            outcome = DecisionOutcome.success()
                    .result(result != null ? result.toString() : "completed")
                    .executionTime(Duration.between(startTime, endTime))
                    .build();
        }

        // Build and persist trace
        DecisionTrace trace = DecisionTrace.builder()
                .agentId(agentId)
                .contextSnapshot(preSnapshot)
                .trigger(DecisionTrigger.userRequest(description, "user"))
                .input(input)
                .reasoning(reasoning)
                .action(bdiMapper.mapIntentionToAction(primaryIntention))
                .outcome(outcome)
                .conversationId(currentConversationId)
                .build();

        // The trace is saved before any rethrow, so failed operations are recorded too; if save
        // itself throws, that exception propagates instead of the operation's error.
        traceStore.save(trace);

        logger.debug("Created decision trace {} for operation: {}", trace.getTraceId(), description);

        // Rethrow if there was an error
        if (operationError != null) {
            // Unchecked exceptions are rethrown unchanged; checked ones are wrapped in
            // StateException with the original as the cause.
            if (operationError instanceof RuntimeException runtimeError) {
                throw runtimeError;
            }
            throw new StateException(operationError.getMessage(), operationError);
        }

        return result;
    }

    /**
     * Executes a decision with full tracing (simplified version).
     *
     * @param <T> the result type
     * @param description what the agent is deciding
     * @param operation the operation to trace
     * @param snapshotCreator function to create snapshots
     * @param currentConversationId the current conversation ID
     * @return the operation result
     */
    <T> T executeWithTrace(String description, Supplier<T> operation,
                           SnapshotCreator snapshotCreator,
                           String currentConversationId) {
        // Empty BDI lists give snapshots with no BDI state and a null primary intention.
        return executeWithTrace(description, operation,
                List::of, List::of, List::of,
                snapshotCreator,
                currentConversationId);
    }

    /**
     * Creates a decision trace from a builder.
     *
     * @param builder the trace builder
     * @param currentConversationId the current conversation ID
     * @return the persisted trace
     */
    DecisionTrace createTrace(DecisionTrace.Builder builder, String currentConversationId) {
        // Set agent and conversation ID
        DecisionTrace trace = builder
                .agentId(agentId)
                .conversationId(currentConversationId)
                .build();

        // Agent and conversation ID are applied after the caller's builder settings, and the trace
        // is persisted before it is returned.
        traceStore.save(trace);
        return trace;
    }

    /**
     * Finds a decision trace by ID.
     */
    Optional<DecisionTrace> findTrace(String traceId) {
        return traceStore.findById(traceId);
    }

    /**
     * Gets recent decisions for this agent.
     */
    List<DecisionTrace> getRecentDecisions(int limit) {
        // The limit is passed straight to the store, scoped to this agent.
        return traceStore.findRecentByAgent(agentId, limit);
    }

    /**
     * Gets all decisions for this agent.
     */
    List<DecisionTrace> getAllDecisions() {
        return traceStore.findByAgent(agentId);
    }

    /**
     * Gets decisions that resulted in a specific action.
     */
    List<DecisionTrace> findDecisionsByAction(String action) {
        // Not scoped to this agent; traces of any agent in the same store can match.
        return traceStore.findByAction(action);
    }

    /**
     * Gets decisions that succeeded.
     */
    List<DecisionTrace> findSuccessfulDecisions() {
        // Not scoped to this agent; covers every successful trace in the store.
        return traceStore.findByOutcome(DecisionOutcome.OutcomeStatus.SUCCESS);
    }

    /**
     * Gets decisions that failed.
     */
    List<DecisionTrace> findFailedDecisions() {
        // Not scoped to this agent; covers every failed trace in the store.
        return traceStore.findByOutcome(DecisionOutcome.OutcomeStatus.FAILED);
    }

    /**
     * Gets decisions in a conversation.
     */
    List<DecisionTrace> findDecisionsInConversation(String conversationId) {
        // A null conversation ID returns an empty list without querying the store.
        if (conversationId == null) {
            return List.of();
        }
        return traceStore.findByConversation(conversationId);
    }

    /**
     * Finds similar past decisions (precedents).
     *
     * @param referenceTrace the decision to find precedents for
     * @param threshold minimum similarity score
     * @return similar decisions
     */
    List<DecisionTrace> findPrecedents(DecisionTrace referenceTrace, double threshold) {
        return traceStore.findSimilar(referenceTrace, threshold);
    }

    /**
     * Explains why a specific decision was made.
     */
    Optional<String> explainDecision(String traceId) {
        // Empty when no trace has that ID.
        return traceStore.findById(traceId)
                .map(DecisionTrace::explainWhy);
    }

    /**
     * Gets a summary of recent decisions.
     */
    List<String> summarizeRecentDecisions(int limit) {
        return getRecentDecisions(limit).stream()
                .map(DecisionTrace::summarize)
                .toList();
    }

    /**
     * Gets the trace statistics.
     */
    DecisionTraceStore.DecisionTraceStatistics getTraceStatistics() {
        // Statistics cover the whole store, not only this agent.
        return traceStore.getStatistics();
    }

    /**
     * Gets the total number of decisions.
     */
    int getDecisionCount() {
        return traceStore.countByAgent(agentId);
    }

    /**
     * Cleans up old decision traces.
     */
    int cleanupOldTraces(Instant olderThan) {
        // Deletes old traces of every agent in the store and returns the count removed.
        return traceStore.deleteOlderThan(olderThan);
    }

    /**
     * Gets the underlying trace store.
     */
    DecisionTraceStore getTraceStore() {
        // Returns the shared store itself, so writes through it bypass this tracer.
        return traceStore;
    }

    /**
     * Gets the BDI context mapper.
     */
    BDIContextMapper getBdiMapper() {
        return bdiMapper;
    }

    /**
     * Functional interface for snapshot creation.
     */
    @FunctionalInterface
    interface SnapshotCreator {
        ContextSnapshot create(SnapshotTrigger trigger,
                               List<Belief> beliefs,
                               List<Desire> desires,
                               List<Intention> intentions);
    }
}
