/*
 * Stores decision traces as checkpoints, with one checkpoint thread per agent and the trace id as
 * the checkpoint id, and answers queries from in-memory concurrent indices keyed by agent, action,
 * outcome status, trigger type, conversation, tag and parent. save turns a trace into nested maps
 * and lists of plain values, removes any index entries left by an earlier save of the same id,
 * writes the checkpoint and then indexes it. Queries look ids up in an index and rebuild each
 * trace through findById, or list an agent's thread and keep only checkpoints the agent index
 * still holds. delete only unindexes, so a trace counts as present only while traceIndex and its
 * agent's set hold its id. The indices live only in this instance, so checkpoints it did not save
 * itself are not found by any query here.
 */
package com.zalsavan.context.decision.impl;

import com.zalsavan.context.decision.DecisionInput;
import com.zalsavan.context.decision.DecisionOutcome;
import com.zalsavan.context.decision.DecisionPolicy;
import com.zalsavan.context.decision.DecisionReasoning;
import com.zalsavan.context.decision.DecisionTrace;
import com.zalsavan.context.decision.DecisionTraceStore;
import com.zalsavan.context.decision.DecisionTrigger;
import com.zalsavan.models.agent.Belief;
import com.zalsavan.state.Checkpointer;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * DecisionTraceStore backed by a Checkpointer.
 * <p>
 * The Checkpointer serves as the storage backend, while in-memory indices
 * (held in concurrent maps) allow querying by agent, action, outcome, trigger type,
 * conversation, tag and parent trace.
 * <p>
 * Storage Format:
 * - Thread ID: "decisions:&lt;agentId&gt;" — groups traces by agent
 * - Checkpoint ID: traceId — allows direct lookup
 * - State: Map&lt;String, Object&gt; containing the DecisionTrace data
 * - Metadata: agent ID, timestamp, action, outcome status and trigger type
 *
 * @see DecisionTraceStore
 * @see Checkpointer
 */
public class CheckpointerDecisionTraceStore implements DecisionTraceStore {

    /**
     * Every thread id is this prefix plus the agent id, so all traces of one agent share one
     * checkpoint thread; agent "a1", for example, writes to thread "decisions:a1". Each method
     * rebuilds the thread id this same way.
     */
    private static final String THREAD_PREFIX = "decisions:";
    /**
     * Top-level keys of the stored state map. serializeTrace writes and deserializeTrace reads
     * these same constants, so changing one means checkpoints written under the old key are no
     * longer read back into that field.
     */
    private static final String STATE_KEY_TRIGGER = "trigger";
    private static final String STATE_KEY_INPUT = "input";
    private static final String STATE_KEY_POLICY = "policy";
    private static final String STATE_KEY_REASONING = "reasoning";
    private static final String STATE_KEY_ACTION = "action";
    private static final String STATE_KEY_OUTCOME = "outcome";
    private static final String STATE_KEY_PARENT_TRACE_ID = "parentTraceId";
    private static final String STATE_KEY_CONVERSATION_ID = "conversationId";
    private static final String STATE_KEY_TAGS = "tags";
    private static final String STATE_KEY_METADATA = "metadata";

    // Metadata keys for indexing
    private static final String META_KEY_AGENT_ID = "agentId";
    /**
     * These are written only by save into the checkpoint metadata; every query in this class uses
     * the in-memory indices instead.
     */
    private static final String META_KEY_ACTION = "action";
    private static final String META_KEY_OUTCOME_STATUS = "outcomeStatus";
    private static final String META_KEY_TRIGGER_TYPE = "triggerType";
    private static final String META_KEY_TIMESTAMP = "timestamp";

    /**
     * Durable storage; each trace is one checkpoint addressed by its agent's thread id and its
     * trace id.
     */
    private final Checkpointer checkpointer;

    // In-memory indices for efficient querying
    private final Map<String, String> traceIndex = new ConcurrentHashMap<>();
    /**
     * Each index maps a key to the set of trace ids carrying it, using sets from
     * ConcurrentHashMap.newKeySet. delete empties sets but never removes their keys, so empty sets
     * can remain, and readers treat a missing key and an empty set alike. traceIndex, from trace
     * id to agent id, is what findById consults to find the thread.
     */
    private final Map<String, Set<String>> agentToTraces = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> actionToTraces = new ConcurrentHashMap<>();
    private final Map<DecisionOutcome.OutcomeStatus, Set<String>> outcomeToTraces = new ConcurrentHashMap<>();
    private final Map<DecisionTrigger.TriggerType, Set<String>> triggerTypeToTraces = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> conversationToTraces = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> tagToTraces = new ConcurrentHashMap<>();
    /**
     * Keyed by the parent trace id as the child gives it; the parent itself need not be stored
     * here.
     */
    private final Map<String, Set<String>> parentToChildren = new ConcurrentHashMap<>();

    /**
     * Create a decision trace store backed by a Checkpointer.
     *
     * @param checkpointer the checkpointer for durable storage
     */
    public CheckpointerDecisionTraceStore(Checkpointer checkpointer) {
        // Fails at construction, so no later method has to check for a missing backend.
        this.checkpointer = Objects.requireNonNull(checkpointer, "Checkpointer cannot be null");
    }

    /**
     * trace must be non-null, and its agent id and trace id are used as given to form the thread
     * id and checkpoint id. The order matters: old index entries are dropped first, the checkpoint
     * is written, and only then are the new entries added.
     */
    @Override
    public void save(DecisionTrace trace) {
        Objects.requireNonNull(trace, "Trace cannot be null");

        String agentId = trace.getAgentId();
        String traceId = trace.getTraceId();
        // For agent "a1" and trace "t7", the checkpoint goes to thread "decisions:a1" under id
        // "t7".
        String threadId = THREAD_PREFIX + agentId;

        // Serialize trace data to state map
        Map<String, Object> state = serializeTrace(trace);

        // Prepare metadata for indexing
        Map<String, Object> metadata = new HashMap<>();
        metadata.put(META_KEY_AGENT_ID, agentId);
        // Stored as epoch milliseconds, so a null trace timestamp fails here with a
        // NullPointerException before anything is written.
        metadata.put(META_KEY_TIMESTAMP, trace.getTimestamp().toEpochMilli());
        // Optional parts add a metadata key only when present, so a trace with no outcome carries
        // no outcomeStatus entry.
        trace.getAction().ifPresent(a -> metadata.put(META_KEY_ACTION, a));
        trace.getOutcome().ifPresent(o -> metadata.put(META_KEY_OUTCOME_STATUS, o.getStatus().name()));
        trace.getTrigger().ifPresent(t -> metadata.put(META_KEY_TRIGGER_TYPE, t.type().name()));

        // A trace saved again first leaves the index keys of its earlier version, so a changed
        // outcome, action, trigger or tag is not found under its old value.
        delete(traceId);

        // Persist to Checkpointer
        checkpointer.put(threadId, traceId, state, metadata);

        // Update indices
        traceIndex.put(traceId, agentId);
        // These index updates, like the traceIndex entry just before, run only after
        // checkpointer.put returns, so a throwing put leaves no index pointing at the trace.
        agentToTraces.computeIfAbsent(agentId, k -> ConcurrentHashMap.newKeySet()).add(traceId);

        // The action string is the index key as is, so lookups by action must match it exactly.
        trace.getAction().ifPresent(a ->
            actionToTraces.computeIfAbsent(a, k -> ConcurrentHashMap.newKeySet()).add(traceId)
        );

        // Indexed by status only, so all traces with, for example, a FAILED outcome share one set
        // whatever their error.
        trace.getOutcome().ifPresent(o ->
            outcomeToTraces.computeIfAbsent(o.getStatus(), k -> ConcurrentHashMap.newKeySet()).add(traceId)
        );

        trace.getTrigger().ifPresent(t ->
            triggerTypeToTraces.computeIfAbsent(t.type(), k -> ConcurrentHashMap.newKeySet()).add(traceId)
        );

        // Traces without a conversation id are in no conversation set and are never returned by
        // findByConversation.
        trace.getConversationId().ifPresent(c ->
            conversationToTraces.computeIfAbsent(c, k -> ConcurrentHashMap.newKeySet()).add(traceId)
        );

        // Registers this trace as a child of its parent, which findChildren reads back.
        trace.getParentTraceId().ifPresent(p ->
            parentToChildren.computeIfAbsent(p, k -> ConcurrentHashMap.newKeySet()).add(traceId)
        );

        // Each tag gets its own entry; a tag repeated in one trace collapses into a single id in
        // the set.
        for (String tag : trace.getTags()) {
            tagToTraces.computeIfAbsent(tag, k -> ConcurrentHashMap.newKeySet()).add(traceId);
        }
    }

    /**
     * Two lookups: traceIndex gives the agent, from which the thread id is rebuilt, and then the
     * checkpoint is fetched. The result is empty when the id was never saved through this
     * instance, has been deleted, or its checkpoint is missing or has no state. A null traceId
     * throws from ConcurrentHashMap.get.
     */
    @Override
    public Optional<DecisionTrace> findById(String traceId) {
        String agentId = traceIndex.get(traceId);
        if (agentId == null) {
            return Optional.empty();
        }

        String threadId = THREAD_PREFIX + agentId;
        Checkpointer.CheckpointTuple tuple = checkpointer.getTuple(threadId, traceId);
        if (tuple == null || tuple.state() == null) {
            return Optional.empty();
        }

        // The agent id comes from the index because the stored state does not hold it.
        return Optional.of(deserializeTrace(traceId, agentId, tuple));
    }

    @Override
    public List<DecisionTrace> findByAgent(String agentId) {
        // Reads the agent's checkpoint thread and keeps only the checkpoints the agent index still
        // holds, so ones that delete has dropped from the indices are left out. Results are newest
        // first.
        String threadId = THREAD_PREFIX + agentId;
        // The order of the listing does not matter, since the results are sorted by timestamp
        // below.
        List<Checkpointer.CheckpointTuple> tuples = checkpointer.list(threadId);

        return tuples.stream()
            .filter(tuple -> agentToTraces.getOrDefault(agentId, Set.of()).contains(tuple.checkpointId()))
            .map(tuple -> deserializeTrace(tuple.checkpointId(), agentId, tuple))
            .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
            .collect(Collectors.toList());
    }

    /**
     * All of the agent's traces are loaded and sorted before the first limit are taken, so the
     * cost does not shrink with limit. A limit of 0 gives an empty list, and a negative limit
     * makes Stream.limit throw IllegalArgumentException.
     */
    @Override
    public List<DecisionTrace> findRecentByAgent(String agentId, int limit) {
        return findByAgent(agentId).stream()
            .limit(limit)
            .collect(Collectors.toList());
    }

    /**
     * Exact-match lookup in the action index. Each id is resolved through findById, which drops
     * ids whose checkpoint is gone, and the rest come back newest first by the timestamp restored
     * from the checkpoint.
     */
    @Override
    public List<DecisionTrace> findByAction(String action) {
        Set<String> traceIds = actionToTraces.get(action);
        if (traceIds == null || traceIds.isEmpty()) {
            return List.of();
        }

        return traceIds.stream()
            .map(this::findById)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Same path as findByAction, keyed by the outcome status enum, so the matches are those whose
     * last save carried this status.
     */
    @Override
    public List<DecisionTrace> findByOutcome(DecisionOutcome.OutcomeStatus status) {
        Set<String> traceIds = outcomeToTraces.get(status);
        if (traceIds == null || traceIds.isEmpty()) {
            return List.of();
        }

        return traceIds.stream()
            .map(this::findById)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Resolves the ids indexed under this trigger type through findById and returns them newest
     * first; traces with no trigger are never returned.
     */
    public List<DecisionTrace> findByTriggerType(DecisionTrigger.TriggerType triggerType) {
        Set<String> traceIds = triggerTypeToTraces.get(triggerType);
        if (traceIds == null || traceIds.isEmpty()) {
            return List.of();
        }

        return traceIds.stream()
            .map(this::findById)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Reads the thread of every agent key, including agents whose sets are now empty. An inverted
     * range, with start after end, matches nothing and returns an empty list.
     */
    public List<DecisionTrace> findByTimeRange(Instant start, Instant end) {
        // This requires scanning all traces
        List<DecisionTrace> results = new ArrayList<>();

        for (String agentId : agentToTraces.keySet()) {
            String threadId = THREAD_PREFIX + agentId;
            List<Checkpointer.CheckpointTuple> tuples = checkpointer.list(threadId);

            for (Checkpointer.CheckpointTuple tuple : tuples) {
                Instant timestamp = Instant.ofEpochMilli(tuple.timestamp());
                // Both ends of the range are inclusive. The timestamp tested is the checkpoint
                // tuple's, which is also the one the returned trace carries. Deleted ids are skipped.
                if (!timestamp.isBefore(start) && !timestamp.isAfter(end)
                    && agentToTraces.get(agentId).contains(tuple.checkpointId())) {
                    results.add(deserializeTrace(tuple.checkpointId(), agentId, tuple));
                }
            }
        }

        return results.stream()
            .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Returns every indexed trace that carried this conversation id when saved, newest first,
     * resolving each id through findById.
     */
    @Override
    public List<DecisionTrace> findByConversation(String conversationId) {
        Set<String> traceIds = conversationToTraces.get(conversationId);
        if (traceIds == null || traceIds.isEmpty()) {
            return List.of();
        }

        return traceIds.stream()
            .map(this::findById)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Tag lookup is exact and case-sensitive as a map key; a trace with several tags can appear in
     * several tag results.
     */
    public List<DecisionTrace> findByTag(String tag) {
        Set<String> traceIds = tagToTraces.get(tag);
        if (traceIds == null || traceIds.isEmpty()) {
            return List.of();
        }

        return traceIds.stream()
            .map(this::findById)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Only direct children are returned, not grandchildren. Unlike the other finders, the results
     * are sorted oldest first, so siblings read in ascending timestamp order.
     */
    public List<DecisionTrace> findChildren(String parentTraceId) {
        Set<String> childIds = parentToChildren.get(parentTraceId);
        if (childIds == null || childIds.isEmpty()) {
            return List.of();
        }

        return childIds.stream()
            .map(this::findById)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .sorted(Comparator.comparing(DecisionTrace::getTimestamp))
            .collect(Collectors.toList());
    }

    /**
     * The candidates come only from the reference's agent, so the agent factor always matches and
     * every candidate scores at least 0.25. A minSimilarity of 0.25 or less returns all other
     * traces of the agent, and one above 1.0 returns none. The reference itself is left out by
     * trace id.
     */
    @Override
    public List<DecisionTrace> findSimilar(DecisionTrace reference, double minSimilarity) {
        // Simple similarity based on common attributes
        List<DecisionTrace> candidates = findByAgent(reference.getAgentId());

        return candidates.stream()
            .filter(t -> !t.getTraceId().equals(reference.getTraceId()))
            .filter(t -> calculateSimilarity(reference, t) >= minSimilarity)
            .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Four equally weighted factors; a factor absent on either side counts as a mismatch. Example:
     * same agent, same action, both with trigger type A, but outcomes SUCCESS and FAILED gives (1
     * + 1 + 1 + 0) / 4 = 0.75.
     */
    private double calculateSimilarity(DecisionTrace ref, DecisionTrace other) {
        double score = 0.0;
        int factors = 0;

        // Same agent
        if (ref.getAgentId().equals(other.getAgentId())) {
            score += 1.0;
        }
        factors++;

        // Same action
        if (ref.getAction().isPresent() && other.getAction().isPresent() &&
            ref.getAction().get().equals(other.getAction().get())) {
            score += 1.0;
        }
        factors++;

        // Same trigger type
        if (ref.getTrigger().isPresent() && other.getTrigger().isPresent() &&
            ref.getTrigger().get().type() == other.getTrigger().get().type()) {
            score += 1.0;
        }
        factors++;

        // Same outcome status
        if (ref.getOutcome().isPresent() && other.getOutcome().isPresent() &&
            ref.getOutcome().get().getStatus() == other.getOutcome().get().getStatus()) {
            score += 1.0;
        }
        factors++;

        // With four factors, the result is always one of 0, 0.25, 0.5, 0.75 or 1.0.
        return factors > 0 ? score / factors : 0.0;
    }

    /**
     * Loads the stored trace first to learn which index keys hold its id, so it removes the values
     * of the version last written, which save relies on when a trace is saved again. It returns
     * false for ids findById cannot resolve.
     */
    public boolean delete(String traceId) {
        Optional<DecisionTrace> trace = findById(traceId);
        if (trace.isEmpty()) {
            return false;
        }

        // From here on only the in-memory indices change; the listing methods filter thread
        // contents against agentToTraces so that this unindexed checkpoint stays hidden.
        DecisionTrace t = trace.get();

        // Remove from indices
        traceIndex.remove(traceId);
        agentToTraces.getOrDefault(t.getAgentId(), Set.of()).remove(traceId);
        t.getAction().ifPresent(a ->
            actionToTraces.getOrDefault(a, Set.of()).remove(traceId)
        );
        t.getOutcome().ifPresent(o ->
            outcomeToTraces.getOrDefault(o.getStatus(), Set.of()).remove(traceId)
        );
        t.getTrigger().ifPresent(tr ->
            triggerTypeToTraces.getOrDefault(tr.type(), Set.of()).remove(traceId)
        );
        t.getConversationId().ifPresent(c ->
            conversationToTraces.getOrDefault(c, Set.of()).remove(traceId)
        );
        t.getParentTraceId().ifPresent(p ->
            parentToChildren.getOrDefault(p, Set.of()).remove(traceId)
        );
        for (String tag : t.getTags()) {
            tagToTraces.getOrDefault(tag, Set.of()).remove(traceId);
        }

        // The checkpoint itself is left in place; only the indices are updated

        return true;
    }

    /**
     * The agent's id set is removed first. Because these traces are not loaded, each id is then
     * removed from every set of every other index, so the cost grows with the number of ids times
     * the number of index entries. Unlike delete, this removes the whole thread, including
     * checkpoints that were already unindexed. It returns 0 without touching storage only when the
     * agent has no key at all; an agent whose set was emptied returns 0 but its thread is still
     * deleted.
     */
    public int deleteByAgent(String agentId) {
        Set<String> traceIds = agentToTraces.remove(agentId);
        if (traceIds == null) {
            return 0;
        }

        for (String traceId : traceIds) {
            traceIndex.remove(traceId);
            actionToTraces.values().forEach(set -> set.remove(traceId));
            outcomeToTraces.values().forEach(set -> set.remove(traceId));
            triggerTypeToTraces.values().forEach(set -> set.remove(traceId));
            conversationToTraces.values().forEach(set -> set.remove(traceId));
            tagToTraces.values().forEach(set -> set.remove(traceId));
            parentToChildren.values().forEach(set -> set.remove(traceId));
        }

        // Delete entire thread
        checkpointer.delete(THREAD_PREFIX + agentId);

        // The count is the number of ids that were indexed for the agent, not the number of
        // checkpoints removed from the thread.
        return traceIds.size();
    }

    /**
     * Iterates over a copy of the agent keys, so the key set can change during the loop without
     * affecting the iteration. Matching checkpoints are only unindexed through delete and stay in
     * storage.
     */
    @Override
    public int deleteOlderThan(Instant cutoff) {
        int deleted = 0;

        for (String agentId : new HashSet<>(agentToTraces.keySet())) {
            String threadId = THREAD_PREFIX + agentId;
            List<Checkpointer.CheckpointTuple> tuples = checkpointer.list(threadId);

            for (Checkpointer.CheckpointTuple tuple : tuples) {
                Instant timestamp = Instant.ofEpochMilli(tuple.timestamp());
                // The cutoff is exclusive, so a checkpoint stamped exactly at the cutoff is kept.
                // Only threads of agents present in the index are scanned.
                // Counted only when delete removed it; a checkpoint deleted before stays behind.
                if (timestamp.isBefore(cutoff) && delete(tuple.checkpointId())) {
                    deleted++;
                }
            }
        }

        return deleted;
    }

    /**
     * Each indexed trace sits in its agent's set, so summing the set sizes counts traces; the long
     * sum is narrowed to int.
     */
    public int count() {
        return (int) agentToTraces.values().stream()
            .mapToLong(Set::size)
            .sum();
    }

    /**
     * Returns 0 both for an unknown agent and for one whose traces have all been deleted.
     */
    @Override
    public int countByAgent(String agentId) {
        Set<String> traces = agentToTraces.get(agentId);
        return traces != null ? traces.size() : 0;
    }

    @Override
    public DecisionTraceStore.DecisionTraceStatistics getStatistics() {
        // Total, agent, outcome and action counts come from the indices, while oldest and newest
        // come from the timestamps of indexed checkpoints. Both stay null when there is none.
        int total = count();
        // This is a live view of the keys, used only to choose which threads to scan for
        // timestamps.
        Set<String> agents = agentToTraces.keySet();

        // Only these two statuses get their own totals; any other status appears only in
        // byOutcome.
        int successful = outcomeToTraces.getOrDefault(DecisionOutcome.OutcomeStatus.SUCCESS, Set.of()).size();
        int failed = outcomeToTraces.getOrDefault(DecisionOutcome.OutcomeStatus.FAILED, Set.of()).size();

        // Actions whose traces have all been deleted keep their key, so they appear here with a
        // count of 0; the same holds for byOutcome.
        Map<String, Integer> byAction = actionToTraces.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().size()));

        Map<DecisionOutcome.OutcomeStatus, Integer> byOutcome = outcomeToTraces.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().size()));

        Instant oldest = null;
        Instant newest = null;

        // Calculate oldest and newest timestamps
        for (String agentId : agents) {
            String threadId = THREAD_PREFIX + agentId;
            List<Checkpointer.CheckpointTuple> tuples = checkpointer.list(threadId);

            for (Checkpointer.CheckpointTuple tuple : tuples) {
                // Skips checkpoints that delete has unindexed, so oldest and newest reflect only
                // live traces.
                if (!agentToTraces.get(agentId).contains(tuple.checkpointId())) {
                    continue;
                }
                Instant ts = Instant.ofEpochMilli(tuple.timestamp());
                if (oldest == null || ts.isBefore(oldest)) {
                    oldest = ts;
                }
                if (newest == null || ts.isAfter(newest)) {
                    newest = ts;
                }
            }
        }

        // Agents whose traces were all deleted keep an empty set and are not counted.
        int uniqueAgents = (int) agentToTraces.values().stream().filter(set -> !set.isEmpty()).count();
        return new DecisionTraceStore.DecisionTraceStatistics(total, uniqueAgents, successful, failed, oldest, newest, byAction, byOutcome);
    }

    /**
     * Deletes the thread of every agent key, including agents whose sets are empty, working from a
     * copy of the keys, and then empties all indices. Threads of agents absent from the index are
     * not touched.
     */
    public void clear() {
        // Clear all threads
        for (String agentId : new HashSet<>(agentToTraces.keySet())) {
            checkpointer.delete(THREAD_PREFIX + agentId);
        }

        // Clear indices
        traceIndex.clear();
        agentToTraces.clear();
        actionToTraces.clear();
        outcomeToTraces.clear();
        triggerTypeToTraces.clear();
        conversationToTraces.clear();
        tagToTraces.clear();
        parentToChildren.clear();
    }

    // ==================== Serialization/Deserialization ====================

    private Map<String, Object> serializeTrace(DecisionTrace trace) {
        // Produces only plain maps, lists, strings, numbers and booleans: enums are stored by name
        // and instants as epoch milliseconds. An absent optional leaves its key out, which
        // deserializeTrace detects with containsKey. The trace id, agent id and timestamp are not
        // stored in the state.
        Map<String, Object> state = new HashMap<>();

        trace.getTrigger().ifPresent(t -> state.put(STATE_KEY_TRIGGER, serializeTrigger(t)));
        trace.getInput().ifPresent(i -> state.put(STATE_KEY_INPUT, serializeInput(i)));
        trace.getPolicy().ifPresent(p -> state.put(STATE_KEY_POLICY, serializePolicy(p)));
        trace.getReasoning().ifPresent(r -> state.put(STATE_KEY_REASONING, serializeReasoning(r)));
        trace.getAction().ifPresent(a -> state.put(STATE_KEY_ACTION, a));
        trace.getOutcome().ifPresent(o -> state.put(STATE_KEY_OUTCOME, serializeOutcome(o)));

        trace.getParentTraceId().ifPresent(p -> state.put(STATE_KEY_PARENT_TRACE_ID, p));
        trace.getConversationId().ifPresent(c -> state.put(STATE_KEY_CONVERSATION_ID, c));

        // Empty metadata or tag collections are left out; on reading, a missing key leaves the
        // builder's own default.
        if (!trace.getMetadata().isEmpty()) {
            // Restored through builder.metadata.
            state.put(STATE_KEY_METADATA, new HashMap<>(trace.getMetadata()));
        }

        if (!trace.getTags().isEmpty()) {
            // The copy keeps the iteration order of getTags, and the tags are added back in that
            // order.
            state.put(STATE_KEY_TAGS, new ArrayList<>(trace.getTags()));
        }

        return state;
    }

    /**
     * The unchecked casts assume the shapes serializeTrace wrote; a value of another type fails
     * with a ClassCastException when it is read. The trace's identity comes from the arguments,
     * and its timestamp comes from the checkpoint tuple rather than the state.
     */
    @SuppressWarnings("unchecked")
    private DecisionTrace deserializeTrace(String traceId, String agentId, Checkpointer.CheckpointTuple tuple) {
        Map<String, Object> state = tuple.state();

        DecisionTrace.Builder builder = DecisionTrace.builder()
            .traceId(traceId)
            .agentId(agentId)
            .timestamp(Instant.ofEpochMilli(tuple.timestamp()));

        if (state.containsKey(STATE_KEY_TRIGGER)) {
            builder.trigger(deserializeTrigger((Map<String, Object>) state.get(STATE_KEY_TRIGGER)));
        }
        if (state.containsKey(STATE_KEY_INPUT)) {
            builder.input(deserializeInput((Map<String, Object>) state.get(STATE_KEY_INPUT)));
        }
        if (state.containsKey(STATE_KEY_POLICY)) {
            builder.policy(deserializePolicy((Map<String, Object>) state.get(STATE_KEY_POLICY)));
        }
        if (state.containsKey(STATE_KEY_REASONING)) {
            builder.reasoning(deserializeReasoning((Map<String, Object>) state.get(STATE_KEY_REASONING)));
        }
        if (state.containsKey(STATE_KEY_ACTION)) {
            builder.action((String) state.get(STATE_KEY_ACTION));
        }
        if (state.containsKey(STATE_KEY_OUTCOME)) {
            builder.outcome(deserializeOutcome((Map<String, Object>) state.get(STATE_KEY_OUTCOME)));
        }

        if (state.containsKey(STATE_KEY_PARENT_TRACE_ID)) {
            builder.parentTraceId((String) state.get(STATE_KEY_PARENT_TRACE_ID));
        }
        if (state.containsKey(STATE_KEY_CONVERSATION_ID)) {
            builder.conversationId((String) state.get(STATE_KEY_CONVERSATION_ID));
        }

        if (state.containsKey(STATE_KEY_METADATA)) {
            Map<String, Object> metadata = (Map<String, Object>) state.get(STATE_KEY_METADATA);
            builder.metadata(metadata);
        }

        // Tags are re-added one at a time through builder.tag in the order they were stored.
        if (state.containsKey(STATE_KEY_TAGS)) {
            List<String> tags = (List<String>) state.get(STATE_KEY_TAGS);
            for (String tag : tags) {
                builder.tag(tag);
            }
        }

        return builder.build();
    }

    /**
     * Type is stored by enum name and timestamp as epoch milliseconds; context is copied so that
     * later changes to the trigger do not alter the stored map.
     */
    private Map<String, Object> serializeTrigger(DecisionTrigger trigger) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", trigger.type().name());
        map.put("description", trigger.description());
        map.put("source", trigger.source());
        map.put("timestamp", trigger.timestamp().toEpochMilli());
        map.put("context", new HashMap<>(trigger.context()));
        return map;
    }

    /**
     * An unknown type name makes valueOf throw IllegalArgumentException. Reading the timestamp as
     * Number accepts an Integer or a Long, and a missing context becomes an empty map.
     */
    @SuppressWarnings("unchecked")
    private DecisionTrigger deserializeTrigger(Map<String, Object> map) {
        return new DecisionTrigger(
            DecisionTrigger.TriggerType.valueOf((String) map.get("type")),
            (String) map.get("description"),
            (String) map.get("source"),
            Instant.ofEpochMilli(((Number) map.get("timestamp")).longValue()),
            (Map<String, Object>) map.getOrDefault("context", Map.of())
        );
    }

    /**
     * Query is written only when non-null and the other parts only when non-empty, so an empty
     * input is stored as an empty map.
     */
    private Map<String, Object> serializeInput(DecisionInput input) {
        Map<String, Object> map = new HashMap<>();

        if (input.getQuery() != null) {
            map.put("query", input.getQuery());
        }

        if (!input.getRelevantBeliefs().isEmpty()) {
            map.put("beliefs", input.getRelevantBeliefs().stream()
                .map(this::serializeBelief)
                .collect(Collectors.toList()));
        }

        if (!input.getContextData().isEmpty()) {
            map.put("contextData", new HashMap<>(input.getContextData()));
        }

        return map;
    }

    /**
     * Each part that is present is fed back one item at a time through the builder: beliefs in
     * stored order, then each context entry.
     */
    @SuppressWarnings("unchecked")
    private DecisionInput deserializeInput(Map<String, Object> map) {
        DecisionInput.Builder builder = DecisionInput.builder();

        if (map.containsKey("query")) {
            builder.query((String) map.get("query"));
        }

        if (map.containsKey("beliefs")) {
            List<Map<String, Object>> beliefs = (List<Map<String, Object>>) map.get("beliefs");
            for (Map<String, Object> beliefMap : beliefs) {
                builder.belief(deserializeBelief(beliefMap));
            }
        }

        if (map.containsKey("contextData")) {
            Map<String, Object> contextData = (Map<String, Object>) map.get("contextData");
            for (Map.Entry<String, Object> entry : contextData.entrySet()) {
                builder.data(entry.getKey(), entry.getValue());
            }
        }

        return builder.build();
    }

    /**
     * Confidence is stored as the belief returns it and is read back through Number, so any
     * numeric type the storage returns is accepted.
     */
    private Map<String, Object> serializeBelief(Belief belief) {
        Map<String, Object> map = new HashMap<>();
        map.put("content", belief.getContent());
        map.put("confidence", belief.getConfidence());
        map.put("source", belief.getSource());
        return map;
    }

    private Belief deserializeBelief(Map<String, Object> map) {
        return new Belief(
            (String) map.get("content"),
            ((Number) map.get("confidence")).doubleValue(),
            (String) map.get("source")
        );
    }

    /**
     * Rules and constraints are always written, even when empty, as lists of maps and of strings.
     */
    private Map<String, Object> serializePolicy(DecisionPolicy policy) {
        Map<String, Object> map = new HashMap<>();
        map.put("rules", policy.getRules().stream()
            .map(this::serializeRule)
            .collect(Collectors.toList()));
        map.put("constraints", new ArrayList<>(policy.getConstraints()));
        return map;
    }

    /**
     * Missing rule fields take defaults: category "general", priority 0 and mandatory false. A
     * rule map holding only id and description, for example, becomes a general, priority-0,
     * non-mandatory rule.
     */
    @SuppressWarnings("unchecked")
    private DecisionPolicy deserializePolicy(Map<String, Object> map) {
        DecisionPolicy.Builder builder = DecisionPolicy.builder();

        List<Map<String, Object>> rules = (List<Map<String, Object>>) map.getOrDefault("rules", List.of());
        for (Map<String, Object> ruleMap : rules) {
            DecisionPolicy.PolicyRule rule = new DecisionPolicy.PolicyRule(
                (String) ruleMap.get("id"),
                (String) ruleMap.get("description"),
                (String) ruleMap.getOrDefault("category", "general"),
                ruleMap.containsKey("priority") ? ((Number) ruleMap.get("priority")).intValue() : 0,
                ruleMap.containsKey("mandatory") && (Boolean) ruleMap.get("mandatory")
            );
            builder.rule(rule);
        }

        List<String> constraints = (List<String>) map.getOrDefault("constraints", List.of());
        for (String constraint : constraints) {
            builder.constraint(constraint);
        }

        return builder.build();
    }

    private Map<String, Object> serializeRule(DecisionPolicy.PolicyRule rule) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", rule.id());
        map.put("description", rule.description());
        map.put("category", rule.category());
        map.put("priority", rule.priority());
        map.put("mandatory", rule.mandatory());
        return map;
    }

    /**
     * All six keys are written unconditionally, and steps and alternatives become lists of maps in
     * their original order.
     */
    private Map<String, Object> serializeReasoning(DecisionReasoning reasoning) {
        Map<String, Object> map = new HashMap<>();
        map.put("steps", reasoning.getSteps().stream()
            .map(this::serializeStep)
            .collect(Collectors.toList()));
        map.put("alternatives", reasoning.getConsideredAlternatives().stream()
            .map(this::serializeAlternative)
            .collect(Collectors.toList()));
        map.put("assumptions", new ArrayList<>(reasoning.getAssumptions()));
        map.put("uncertainties", new ArrayList<>(reasoning.getUncertainties()));
        map.put("summary", reasoning.getSummary());
        map.put("confidence", reasoning.getConfidence());
        return map;
    }

    /**
     * Each step is rebuilt from its description and its type, with "inference" as the default
     * type, and each alternative from its name and reason. Missing lists default to empty, and
     * summary and confidence are set only when their keys exist.
     */
    @SuppressWarnings("unchecked")
    private DecisionReasoning deserializeReasoning(Map<String, Object> map) {
        DecisionReasoning.Builder builder = DecisionReasoning.builder();

        List<Map<String, Object>> steps = (List<Map<String, Object>>) map.getOrDefault("steps", List.of());
        for (Map<String, Object> stepMap : steps) {
            String type = (String) stepMap.getOrDefault("type", "inference");
            builder.step((String) stepMap.get("description"), type);
        }

        List<Map<String, Object>> alternatives = (List<Map<String, Object>>) map.getOrDefault("alternatives", List.of());
        for (Map<String, Object> alt : alternatives) {
            builder.alternative(
                (String) alt.get("name"),
                (String) alt.get("reason")
            );
        }

        List<String> assumptions = (List<String>) map.getOrDefault("assumptions", List.of());
        for (String assumption : assumptions) {
            builder.assumption(assumption);
        }

        List<String> uncertainties = (List<String>) map.getOrDefault("uncertainties", List.of());
        for (String uncertainty : uncertainties) {
            builder.uncertainty(uncertainty);
        }

        if (map.containsKey("summary")) {
            builder.summary((String) map.get("summary"));
        }
        if (map.containsKey("confidence")) {
            builder.confidence(((Number) map.get("confidence")).doubleValue());
        }

        return builder.build();
    }

    /**
     * Details are written only when non-empty.
     */
    private Map<String, Object> serializeStep(DecisionReasoning.ReasoningStep step) {
        Map<String, Object> map = new HashMap<>();
        map.put("description", step.description());
        map.put("type", step.type());
        if (!step.details().isEmpty()) {
            map.put("details", new HashMap<>(step.details()));
        }
        return map;
    }

    private Map<String, Object> serializeAlternative(DecisionReasoning.Alternative alt) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", alt.name());
        map.put("reason", alt.reason());
        map.put("rejected", alt.rejected());
        return map;
    }

    /**
     * Status is stored by name. Result and error details are written only when non-null, and
     * effects and metrics only when non-empty. Execution time is kept in whole milliseconds:
     * 1,500,999 ns is stored as 1 and restored as Duration.ofMillis(1).
     */
    private Map<String, Object> serializeOutcome(DecisionOutcome outcome) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", outcome.getStatus().name());

        if (outcome.getResult() != null) {
            map.put("result", outcome.getResult());
        }

        outcome.getError().ifPresent(error -> {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("code", error.code());
            errorMap.put("message", error.message());
            if (error.details() != null) {
                errorMap.put("details", error.details());
            }
            errorMap.put("recoverable", error.recoverable());
            map.put("error", errorMap);
        });

        if (!outcome.getEffects().isEmpty()) {
            map.put("effects", new ArrayList<>(outcome.getEffects()));
        }

        if (!outcome.getMetrics().isEmpty()) {
            map.put("metrics", new HashMap<>(outcome.getMetrics()));
        }

        outcome.getExecutionTime().ifPresent(duration ->
            map.put("executionTimeMs", duration.toMillis())
        );

        outcome.getFeedback().ifPresent(feedback ->
            map.put("feedback", feedback)
        );

        return map;
    }

    /**
     * The status picks the starting builder: SUCCESS, FAILED, PARTIAL and PENDING use their
     * factory methods, and any other status goes through builder().status. A stored name that no
     * longer exists in the enum makes valueOf throw IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    private DecisionOutcome deserializeOutcome(Map<String, Object> map) {
        DecisionOutcome.OutcomeStatus status = DecisionOutcome.OutcomeStatus.valueOf((String) map.get("status"));
        DecisionOutcome.Builder builder;

        switch (status) {
            case SUCCESS:
                builder = DecisionOutcome.success();
                break;
            case FAILED:
                builder = DecisionOutcome.failure();
                break;
            case PARTIAL:
                builder = DecisionOutcome.partial();
                break;
            case PENDING:
                builder = DecisionOutcome.pending();
                break;
            default:
                builder = DecisionOutcome.builder().status(status);
                break;
        }

        if (map.containsKey("result")) {
            builder.result((String) map.get("result"));
        }

        if (map.containsKey("error")) {
            Map<String, Object> errorMap = (Map<String, Object>) map.get("error");
            String code = (String) errorMap.get("code");
            String message = (String) errorMap.get("message");
            String details = (String) errorMap.get("details");
            // Treated as false when the key is absent.
            boolean recoverable = errorMap.containsKey("recoverable") && (Boolean) errorMap.get("recoverable");

            builder.error(new DecisionOutcome.OutcomeError(code, message, details, recoverable));
        }

        if (map.containsKey("effects")) {
            List<String> effects = (List<String>) map.get("effects");
            builder.effects(effects);
        }

        if (map.containsKey("metrics")) {
            Map<String, Object> metrics = (Map<String, Object>) map.get("metrics");
            builder.metrics(metrics);
        }

        if (map.containsKey("executionTimeMs")) {
            builder.executionTime(Duration.ofMillis(((Number) map.get("executionTimeMs")).longValue()));
        }

        if (map.containsKey("feedback")) {
            builder.feedback((String) map.get("feedback"));
        }

        return builder.build();
    }
}
