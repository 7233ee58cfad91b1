package com.zalsavan.context.integration;

import com.zalsavan.context.ContextManagerHandle;
import com.zalsavan.context.decision.DecisionTrace;
import com.zalsavan.context.decision.DecisionTraceStore;
import com.zalsavan.context.entity.Entity;
import com.zalsavan.context.snapshot.ContextSnapshot;
import com.zalsavan.context.snapshot.SnapshotDiff;
import com.zalsavan.context.snapshot.SnapshotStore;
import com.zalsavan.context.snapshot.SnapshotTrigger;
import com.zalsavan.models.agent.Belief;
import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.Intention;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Main integration orchestrator for all context capabilities.
 *
 * <p>Coordinates between three managers:
 * <ul>
 *   <li>{@link com.zalsavan.context.integration.SnapshotManager} — snapshot lifecycle</li>
 *   <li>{@link com.zalsavan.context.integration.DecisionTracer} — decision tracing</li>
 *   <li>{@link com.zalsavan.context.integration.ConversationManager} — conversation state</li>
 * </ul>
 *
 * <p>Provides a single entry point for context capabilities used by agent runtime
 * implementations.
 *
 * @see com.zalsavan.context.integration.SnapshotManager
 * @see com.zalsavan.context.integration.DecisionTracer
 * @see com.zalsavan.context.integration.ConversationManager
 */
public class AgentContextManager implements ContextManagerHandle {

    /**
     * All four fields are fixed at construction. The three managers belong to this instance and
     * share its agent ID.
     */
    private final String agentId;
    private final SnapshotManager snapshotManager;
    private final DecisionTracer decisionTracer;
    private final ConversationManager conversationManager;

    // ==================== Construction ====================

    /**
     * Creates a new AgentContextManager with the default BDI mapper.
     *
     * @param agentId Unique identifier for this agent
     */
    public AgentContextManager(
        String agentId,
        SnapshotStore snapshotStore,
        DecisionTraceStore traceStore
    ) {
        // The default mapper uses a confidence threshold of 0.7.
        this(agentId, snapshotStore, traceStore, new BDIContextMapper());
    }

    /**
     * Creates a new AgentContextManager with custom stores and mapper.
     */
    public AgentContextManager(
        String agentId,
        SnapshotStore snapshotStore,
        DecisionTraceStore traceStore,
        BDIContextMapper bdiMapper
    ) {
        // A null agent ID fails here, before any manager is built.
        this.agentId = Objects.requireNonNull(agentId, "Agent ID cannot be null");
        this.snapshotManager = new SnapshotManager(agentId, snapshotStore);
        this.decisionTracer = new DecisionTracer(agentId, traceStore, bdiMapper);
        // Built last because it needs the snapshot manager. Conversation start and end snapshots
        // therefore go through the same snapshot manager as every other snapshot.
        this.conversationManager = new ConversationManager(snapshotManager);
    }

    // ==================== Snapshot Operations ====================

    /**
     * Creates a snapshot of the current agent state.
     *
     * <p>This is the main entry point for creating snapshots. The agent runtime
     * should call this when beliefs, desires, or intentions change.
     *
     * @param trigger What triggered the snapshot
     * @param beliefs Current beliefs
     * @param desires Current desires
     * @param intentions Current intentions
     * @return Created snapshot
     */
    public ContextSnapshot createSnapshot(
        SnapshotTrigger trigger,
        List<Belief> beliefs,
        List<Desire> desires,
        List<Intention> intentions
    ) {
        // The conversation manager's live entity and variable maps are passed, not copies. The
        // conversation ID is null when no conversation is active.
        return snapshotManager.createSnapshot(trigger, beliefs, desires, intentions,
            conversationManager.getTrackedEntitiesMap(), conversationManager.getContextVariablesMap(),
            conversationManager.getCurrentConversationIdRaw());
    }

    /**
     * Creates a snapshot with entities only (no BDI triple).
     */
    public ContextSnapshot createSnapshot(SnapshotTrigger trigger) {
        // Same inputs as above minus the BDI lists: entities, variables and conversation ID come
        // from the conversation manager.
        return snapshotManager.createSnapshot(trigger,
            conversationManager.getTrackedEntitiesMap(), conversationManager.getContextVariablesMap(),
            conversationManager.getCurrentConversationIdRaw());
    }

    // ==================== Decision Tracing ====================

    /**
     * Executes an operation and traces it as a decision.
     *
     * <p>This is the main entry point for decision tracing. It:
     * <ol>
     *   <li>Creates a "before" snapshot from current BDI state</li>
     *   <li>Executes the operation</li>
     *   <li>Creates an "after" snapshot</li>
     *   <li>Traces the entire operation as a decision</li>
     * </ol>
     *
     * @param description Description of the decision
     * @param operation The operation to execute
     * @param beliefProvider Provider for current beliefs
     * @param desireProvider Provider for current desires
     * @param intentionProvider Provider for current intentions
     * @return Result of the operation
     */
    public <T> T executeWithTrace(
        String description,
        Supplier<T> operation,
        Supplier<List<Belief>> beliefProvider,
        Supplier<List<Desire>> desireProvider,
        Supplier<List<Intention>> intentionProvider
    ) {
        // The conversation ID is read once, before the operation runs. Starting or ending a
        // conversation inside the operation does not change the ID handed to the tracer.
        // this::createSnapshot lets the tracer create snapshots through this class, with the
        // current entities and variables.
        return decisionTracer.executeWithTrace(description, operation, beliefProvider,
            desireProvider, intentionProvider,
            this::createSnapshot, conversationManager.getCurrentConversationIdRaw());
    }

    /**
     * Executes with snapshots using existing context.
     */
    public <T> T executeWithTrace(
        String description,
        Supplier<T> operation
    ) {
        // As above, the conversation ID is captured at call time, not after the operation
        // finishes.
        return decisionTracer.executeWithTrace(description, operation, this::createSnapshot,
            conversationManager.getCurrentConversationIdRaw());
    }

    /**
     * Creates a decision trace directly.
     */
    public DecisionTrace createTrace(DecisionTrace.Builder builder) {
        // The trace is tied to the conversation active at call time, or to null if none is active.
        return decisionTracer.createTrace(builder, conversationManager.getCurrentConversationIdRaw());
    }

    /**
     * Finds a decision trace by ID.
     */
    public Optional<DecisionTrace> findTrace(String traceId) {
        return decisionTracer.findTrace(traceId);
    }

    /**
     * Gets recent decisions.
     */
    public List<DecisionTrace> getRecentDecisions(int limit) {
        return decisionTracer.getRecentDecisions(limit);
    }

    /**
     * Gets all decisions.
     */
    public List<DecisionTrace> getAllDecisions() {
        return decisionTracer.getAllDecisions();
    }

    /**
     * Finds decisions by action.
     */
    public List<DecisionTrace> findDecisionsByAction(String action) {
        return decisionTracer.findDecisionsByAction(action);
    }

    /**
     * Finds successful decisions.
     */
    public List<DecisionTrace> findSuccessfulDecisions() {
        return decisionTracer.findSuccessfulDecisions();
    }

    /**
     * Finds failed decisions.
     */
    public List<DecisionTrace> findFailedDecisions() {
        return decisionTracer.findFailedDecisions();
    }

    /**
     * Finds decisions in the current conversation.
     */
    public List<DecisionTrace> findDecisionsInCurrentConversation() {
        // Passes null when no conversation is active.
        return decisionTracer.findDecisionsInConversation(conversationManager.getCurrentConversationIdRaw());
    }

    /**
     * Finds similar past decisions (precedents).
     */
    public List<DecisionTrace> findPrecedents(DecisionTrace referenceTrace, double threshold) {
        return decisionTracer.findPrecedents(referenceTrace, threshold);
    }

    /**
     * Explains a decision.
     */
    public Optional<String> explainDecision(String traceId) {
        return decisionTracer.explainDecision(traceId);
    }

    /**
     * Summarizes recent decisions.
     */
    public List<String> summarizeRecentDecisions(int count) {
        return decisionTracer.summarizeRecentDecisions(count);
    }

    // ==================== Snapshot Queries ====================

    /**
     * Finds a snapshot by ID.
     */
    public Optional<ContextSnapshot> findSnapshot(String snapshotId) {
        return snapshotManager.findSnapshot(snapshotId);
    }

    /**
     * Gets recent snapshots.
     */
    public List<ContextSnapshot> getRecentSnapshots(int limit) {
        return snapshotManager.getRecentSnapshots(limit);
    }

    /**
     * Computes difference between two snapshots.
     */
    public Optional<SnapshotDiff> diffSnapshots(String beforeId, String afterId) {
        return snapshotManager.diffSnapshots(beforeId, afterId);
    }

    // ==================== Entity Tracking ====================

    /**
     * Tracks an entity in the current context.
     */
    public void trackEntity(Entity entity) {
        // Entities are keyed by their ID, so tracking another entity with the same ID replaces the
        // earlier one.
        conversationManager.trackEntity(entity);
    }

    /**
     * Untracks an entity.
     */
    public void untrackEntity(String entityId) {
        conversationManager.untrackEntity(entityId);
    }

    /**
     * Gets all tracked entities.
     */
    public Collection<Entity> getTrackedEntities() {
        // Returns a copy; later tracking changes are not reflected in it.
        return conversationManager.getTrackedEntities();
    }

    /**
     * Clears all tracked entities.
     */
    public void clearTrackedEntities() {
        // Only entities are cleared; context variables and the conversation ID stay as they are.
        conversationManager.clearTrackedEntities();
    }

    // ==================== Context Variables ====================

    /**
     * Sets a context variable.
     */
    public void setVariable(String key, Object value) {
        // Variables are held in a ConcurrentHashMap, so a null key or null value throws
        // NullPointerException.
        conversationManager.setVariable(key, value);
    }

    /**
     * Gets a context variable.
     */
    public Optional<Object> getVariable(String key) {
        return conversationManager.getVariable(key);
    }

    /**
     * Gets a context variable with type.
     */
    public <T> Optional<T> getVariable(String key, Class<T> type) {
        // Returns empty both when the key is absent and when the value is not an instance of the
        // given type. No cast exception is raised.
        return conversationManager.getVariable(key, type);
    }

    /**
     * Removes a context variable.
     */
    public void removeVariable(String key) {
        conversationManager.removeVariable(key);
    }

    /**
     * Clears all context variables.
     */
    public void clearVariables() {
        // Only variables are cleared; tracked entities stay.
        conversationManager.clearVariables();
    }

    // ==================== Conversation Management ====================

    /**
     * Starts a new conversation.
     */
    public String startConversation() {
        // Replaces any active conversation without recording an end snapshot for it.
        return conversationManager.startConversation();
    }

    /**
     * Ensures a conversation exists. If no active conversation, creates one.
     */
    public String ensureConversation() {
        // Returns the active ID if there is one. Only otherwise does it start a conversation and
        // record a start snapshot.
        return conversationManager.ensureConversation();
    }

    /**
     * Starts a conversation with a specific ID.
     */
    public void startConversation(String conversationId) {
        // The caller's ID is used unchanged and replaces any active conversation.
        conversationManager.startConversation(conversationId);
    }

    /**
     * Ends the current conversation.
     */
    public void endConversation() {
        // Does nothing when no conversation is active.
        conversationManager.endConversation();
    }

    /**
     * Gets the current conversation ID.
     */
    public Optional<String> getCurrentConversationId() {
        // Empty when no conversation is active.
        return conversationManager.getCurrentConversationId();
    }

    // ==================== Statistics ====================

    /**
     * Gets statistics about traced decisions.
     */
    public DecisionTraceStore.DecisionTraceStatistics getTraceStatistics() {
        return decisionTracer.getTraceStatistics();
    }

    /**
     * Gets snapshot store statistics.
     */
    public SnapshotStore.SnapshotStoreStatistics getSnapshotStatistics() {
        return snapshotManager.getSnapshotStatistics();
    }

    /**
     * Gets total number of traced decisions.
     */
    public int getDecisionCount() {
        return decisionTracer.getDecisionCount();
    }

    /**
     * Gets total number of snapshots.
     */
    public int getSnapshotCount() {
        return snapshotManager.getSnapshotCount();
    }

    // ==================== Cleanup ====================

    /**
     * Removes old decision traces.
     */
    public int cleanupOldTraces(Instant beforeTime) {
        return decisionTracer.cleanupOldTraces(beforeTime);
    }

    /**
     * Removes old snapshots.
     */
    public int cleanupOldSnapshots(Instant beforeTime) {
        return snapshotManager.cleanupOldSnapshots(beforeTime);
    }

    // ==================== Accessors ====================

    /**
     * Gets the agent ID.
     */
    public String getAgentId() {
        return agentId;
    }

    /**
     * Gets the BDI mapper for custom mappings.
     */
    public BDIContextMapper getBdiMapper() {
        return decisionTracer.getBdiMapper();
    }

    /**
     * Gets the snapshot store for direct access.
     */
    public SnapshotStore getSnapshotStore() {
        return snapshotManager.getSnapshotStore();
    }

    /**
     * Gets the decision trace store for direct access.
     */
    public DecisionTraceStore getTraceStore() {
        return decisionTracer.getTraceStore();
    }
}
