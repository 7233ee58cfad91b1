/*
 * Keeps decision traces in memory in one primary map keyed by trace ID, with six secondary indexes
 * that map an agent, action, conversation, tag, outcome status or trigger type to a set of trace
 * IDs. save writes the primary map and then each index. delete, which deleteOlderThan reuses,
 * removes from the primary map first and then from the indexes. Index-backed queries turn IDs back
 * into traces through the primary map and drop IDs it no longer holds, while the time-range, child
 * and similarity queries scan every stored trace. Most queries return newest first; conversation
 * and child queries return oldest first.
 */
package com.zalsavan.context.decision.impl;

import com.zalsavan.context.decision.DecisionOutcome;
import com.zalsavan.context.decision.DecisionTrace;
import com.zalsavan.context.decision.DecisionTraceStore;
import com.zalsavan.context.decision.DecisionTrigger;

import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * In-memory implementation of DecisionTraceStore
 */
public class InMemoryDecisionTraceStore implements DecisionTraceStore {

    /**
     * Primary store from trace ID to trace; the index sets below hold only IDs, so every query
     * result is read from here.
     */
    private final Map<String, DecisionTrace> traces;
    /**
     * Each index key maps to a concurrent set of trace IDs; a set emptied by removals stays under
     * its key rather than being dropped.
     */
    private final Map<String, Set<String>> agentToTraces;
    private final Map<String, Set<String>> actionToTraces;
    private final Map<String, Set<String>> conversationToTraces;
    private final Map<String, Set<String>> tagToTraces;
    private final Map<DecisionOutcome.OutcomeStatus, Set<String>> outcomeToTraces;
    private final Map<DecisionTrigger.TriggerType, Set<String>> triggerTypeToTraces;

    /**
     * Every map is a ConcurrentHashMap and every index set comes from ConcurrentHashMap.newKeySet;
     * a save or delete still touches several maps one after another, not as one step.
     */
    public InMemoryDecisionTraceStore() {
        this.traces = new ConcurrentHashMap<>();
        this.agentToTraces = new ConcurrentHashMap<>();
        this.actionToTraces = new ConcurrentHashMap<>();
        this.conversationToTraces = new ConcurrentHashMap<>();
        this.tagToTraces = new ConcurrentHashMap<>();
        this.outcomeToTraces = new ConcurrentHashMap<>();
        this.triggerTypeToTraces = new ConcurrentHashMap<>();
    }

    @Override
    public void save(DecisionTrace trace) {
        // A null trace fails here, before any map is touched.
        Objects.requireNonNull(trace, "Trace cannot be null");

        // The trace goes into the primary map before any index, and delete removes it from here
        // first. A trace is readable by ID slightly before its index entries exist. A trace it
        // replaces leaves the index keys of its own fields.
        DecisionTrace previous = traces.put(trace.getTraceId(), trace);
        // Old index entries are removed before the new ones are added. If the old and new trace
        // share a key such as the agent, the ID is dropped and then put back; the reverse order
        // would leave the new trace missing from that index.
        if (previous != null) {
            cleanupIndexes(previous);
        }

        // Index by agent
        agentToTraces.computeIfAbsent(trace.getAgentId(), k -> ConcurrentHashMap.newKeySet())
                .add(trace.getTraceId());

        // Index by action
        trace.getAction().ifPresent(action ->
            actionToTraces.computeIfAbsent(action, k -> ConcurrentHashMap.newKeySet())
                    .add(trace.getTraceId())
        );

        // Index by conversation
        trace.getConversationId().ifPresent(convId ->
            conversationToTraces.computeIfAbsent(convId, k -> ConcurrentHashMap.newKeySet())
                    .add(trace.getTraceId())
        );

        // Index by tags
        for (String tag : trace.getTags()) {
            // Each tag has a set, so a tag repeated on one trace still indexes its ID once.
            tagToTraces.computeIfAbsent(tag, k -> ConcurrentHashMap.newKeySet())
                    .add(trace.getTraceId());
        }

        // Index by outcome
        trace.getOutcome().ifPresent(outcome ->
            outcomeToTraces.computeIfAbsent(outcome.getStatus(), k -> ConcurrentHashMap.newKeySet())
                    .add(trace.getTraceId())
        );

        // Index by trigger type
        trace.getTrigger().ifPresent(trigger ->
            triggerTypeToTraces.computeIfAbsent(trigger.type(), k -> ConcurrentHashMap.newKeySet())
                    .add(trace.getTraceId())
        );
    }

    @Override
    public Optional<DecisionTrace> findById(String traceId) {
        // ConcurrentHashMap rejects null keys, so a null ID throws NullPointerException instead of
        // giving empty; the same holds for the getOrDefault lookups in the queries below.
        return Optional.ofNullable(traces.get(traceId));
    }

    @Override
    public List<DecisionTrace> findByAgent(String agentId) {
        // An agent with no index entry gets an immutable empty set, so the result is an empty
        // list.
        Set<String> ids = agentToTraces.getOrDefault(agentId, Set.of());
        // The null filter drops IDs still in an index after their trace left the primary map,
        // which happens between the two steps of a delete.
        return ids.stream()
                .map(traces::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public List<DecisionTrace> findRecentByAgent(String agentId, int limit) {
        // Every trace of the agent is sorted before the cut, so the result is the newest limit
        // traces; limit 0 gives an empty list and a negative limit makes Stream.limit throw
        // IllegalArgumentException.
        return findByAgent(agentId).stream()
                .limit(limit)
                .collect(Collectors.toList());
    }

    @Override
    public List<DecisionTrace> findByAction(String action) {
        // Traces saved without an action are never indexed here, so no action query returns them.
        Set<String> ids = actionToTraces.getOrDefault(action, Set.of());
        return ids.stream()
                .map(traces::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public List<DecisionTrace> findByOutcome(DecisionOutcome.OutcomeStatus status) {
        // Only traces whose outcome was present at save time are indexed by status.
        Set<String> ids = outcomeToTraces.getOrDefault(status, Set.of());
        return ids.stream()
                .map(traces::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Find traces by trigger type (extended functionality)
     */
    public List<DecisionTrace> findByTriggerType(DecisionTrigger.TriggerType triggerType) {
        // Traces with no trigger are absent from every trigger-type bucket.
        Set<String> ids = triggerTypeToTraces.getOrDefault(triggerType, Set.of());
        return ids.stream()
                .map(traces::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Find traces in time range (extended functionality)
     */
    public List<DecisionTrace> findByTimeRange(Instant start, Instant end) {
        // Both bounds are inclusive: a trace stamped exactly at start or end is kept, and a start
        // later than end gives an empty list. No index backs this; every trace is checked.
        return traces.values().stream()
                .filter(t -> !t.getTimestamp().isBefore(start) && !t.getTimestamp().isAfter(end))
                .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public List<DecisionTrace> findByConversation(String conversationId) {
        Set<String> ids = conversationToTraces.getOrDefault(conversationId, Set.of());
        // Unlike the other index queries, this one sorts ascending, oldest first.
        return ids.stream()
                .map(traces::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(DecisionTrace::getTimestamp))
                .collect(Collectors.toList());
    }

    /**
     * Find traces by tag (extended functionality)
     */
    public List<DecisionTrace> findByTag(String tag) {
        Set<String> ids = tagToTraces.getOrDefault(tag, Set.of());
        return ids.stream()
                .map(traces::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Find child traces (extended functionality)
     */
    public List<DecisionTrace> findChildren(String parentTraceId) {
        // Scans every trace; a trace without a parent ID never matches, so a null parentTraceId
        // gives an empty list.
        return traces.values().stream()
                .filter(t -> t.getParentTraceId().map(id -> id.equals(parentTraceId)).orElse(false))
                .sorted(Comparator.comparing(DecisionTrace::getTimestamp))
                .collect(Collectors.toList());
    }

    @Override
    public List<DecisionTrace> findSimilar(DecisionTrace trace, double threshold) {
        // The given trace is compared against every stored trace except one with its own ID, so it
        // need not be stored itself; a threshold of 0 returns all the others.
        return traces.values().stream()
                .filter(t -> !t.getTraceId().equals(trace.getTraceId()))
                .filter(t -> calculateSimilarity(trace, t) >= threshold)
                .sorted(Comparator.comparing(DecisionTrace::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Calculate similarity between two traces
     */
    private double calculateSimilarity(DecisionTrace t1, DecisionTrace t2) {
        // Scores the share of compared fields that match. Action, trigger type and outcome status
        // count only when both traces have them; the agent always counts.
        int matches = 0;
        int total = 0;

        // Compare actions
        if (t1.getAction().isPresent() && t2.getAction().isPresent()) {
            total++;
            if (t1.getAction().get().equals(t2.getAction().get())) {
                matches++;
            }
        }

        // Compare trigger types
        if (t1.getTrigger().isPresent() && t2.getTrigger().isPresent()) {
            total++;
            if (t1.getTrigger().get().type() == t2.getTrigger().get().type()) {
                matches++;
            }
        }

        // Compare agents
        total++;
        if (t1.getAgentId().equals(t2.getAgentId())) {
            matches++;
        }

        // Compare outcomes
        if (t1.getOutcome().isPresent() && t2.getOutcome().isPresent()) {
            total++;
            if (t1.getOutcome().get().getStatus() == t2.getOutcome().get().getStatus()) {
                matches++;
            }
        }

        // Example: same action, different trigger types, same agent and an outcome on only one
        // side give total 3 and matches 2, so 0.667.
        return total > 0 ? (double) matches / total : 0.0;
    }

    /**
     * Delete a trace (extended functionality)
     */
    public boolean delete(String traceId) {
        // Removing from the primary map first makes the trace vanish from every query at once,
        // since the queries drop IDs the primary map no longer holds.
        DecisionTrace removed = traces.remove(traceId);
        if (removed != null) {
            cleanupIndexes(removed);
            return true;
        }
        return false;
    }

    /**
     * Clean up all indexes for a trace
     */
    private void cleanupIndexes(DecisionTrace trace) {
        // Remove from agent index
        agentToTraces.getOrDefault(trace.getAgentId(), Set.of())
                .remove(trace.getTraceId());

        // Remove from action index
        trace.getAction().ifPresent(action ->
            actionToTraces.getOrDefault(action, Set.of()).remove(trace.getTraceId())
        );

        // Remove from conversation index
        trace.getConversationId().ifPresent(convId ->
            conversationToTraces.getOrDefault(convId, Set.of()).remove(trace.getTraceId())
        );

        // Remove from tag indexes
        for (String tag : trace.getTags()) {
            // An emptied tag set stays under its key; tag keys leave the map only through clear.
            tagToTraces.getOrDefault(tag, Set.of()).remove(trace.getTraceId());
        }

        // Remove from outcome index
        trace.getOutcome().ifPresent(outcome ->
            outcomeToTraces.getOrDefault(outcome.getStatus(), Set.of()).remove(trace.getTraceId())
        );

        // Remove from trigger type index
        trace.getTrigger().ifPresent(trigger ->
            triggerTypeToTraces.getOrDefault(trigger.type(), Set.of()).remove(trace.getTraceId())
        );
    }

    /**
     * Delete all traces for an agent (extended functionality)
     */
    public int deleteByAgent(String agentId) {
        // Taking the agent's whole set out of the index leaves no entry for the agent, so
        // countByAgent returns 0 and getStatistics no longer counts it.
        Set<String> ids = agentToTraces.remove(agentId);
        if (ids == null || ids.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (String id : ids) {
            // An ID whose trace is already gone from the primary map is skipped and not counted,
            // so the result is the number of traces this call removed.
            DecisionTrace removed = traces.remove(id);
            if (removed != null) {
                count++;
                // The agent index entry is already gone; clean up the remaining indexes
                removed.getAction().ifPresent(action ->
                    actionToTraces.getOrDefault(action, Set.of()).remove(id)
                );
                removed.getConversationId().ifPresent(convId ->
                    conversationToTraces.getOrDefault(convId, Set.of()).remove(id)
                );
                for (String tag : removed.getTags()) {
                    tagToTraces.getOrDefault(tag, Set.of()).remove(id);
                }
                removed.getOutcome().ifPresent(outcome ->
                    outcomeToTraces.getOrDefault(outcome.getStatus(), Set.of()).remove(id)
                );
                removed.getTrigger().ifPresent(trigger ->
                    triggerTypeToTraces.getOrDefault(trigger.type(), Set.of()).remove(id)
                );
            }
        }
        return count;
    }

    @Override
    public int deleteOlderThan(Instant before) {
        // IDs are listed first, and then each goes through delete, which also cleans the indexes.
        // The test is strict: a trace stamped exactly at before is kept.
        List<String> toDelete = traces.values().stream()
                .filter(t -> t.getTimestamp().isBefore(before))
                .map(DecisionTrace::getTraceId)
                .toList();

        int count = 0;
        for (String id : toDelete) {
            // delete returns false if the trace vanished after the list was built, so such IDs do
            // not add to the count.
            if (delete(id)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Count total traces (extended functionality)
     */
    public int count() {
        return traces.size();
    }

    @Override
    public int countByAgent(String agentId) {
        // Reads the size of the agent's index set rather than resolving IDs, so it can include an
        // ID whose trace is mid-delete.
        return agentToTraces.getOrDefault(agentId, Set.of()).size();
    }

    @Override
    public DecisionTraceStatistics getStatistics() {
        if (traces.isEmpty()) {
            // With no traces, every count is zero, both timestamps are null and both maps are
            // empty.
            return new DecisionTraceStatistics(0, 0, 0, 0, null, null, Map.of(), Map.of());
        }

        // The successful and failed counts come from the outcome index sizes, not from a scan.
        int successful = outcomeToTraces
                .getOrDefault(DecisionOutcome.OutcomeStatus.SUCCESS, Set.of())
                .size();

        int failed = outcomeToTraces
                .getOrDefault(DecisionOutcome.OutcomeStatus.FAILED, Set.of())
                .size();

        // Oldest and newest each take a full pass over the stored traces.
        Instant oldest = traces.values().stream()
                .map(DecisionTrace::getTimestamp)
                .min(Instant::compareTo)
                .orElse(null);

        Instant newest = traces.values().stream()
                .map(DecisionTrace::getTimestamp)
                .max(Instant::compareTo)
                .orElse(null);

        // Count by action
        Map<String, Integer> byAction = new HashMap<>();
        // The counts are copied into a new HashMap, so later saves do not change them; an action
        // whose traces were all removed keeps its key with a count of 0.
        for (var entry : actionToTraces.entrySet()) {
            byAction.put(entry.getKey(), entry.getValue().size());
        }

        // Count by outcome
        Map<DecisionOutcome.OutcomeStatus, Integer> byOutcome = new HashMap<>();
        for (var entry : outcomeToTraces.entrySet()) {
            byOutcome.put(entry.getKey(), entry.getValue().size());
        }

        return new DecisionTraceStatistics(
                traces.size(),
                // Agents whose traces were all deleted keep an empty set and are not counted.
                (int) agentToTraces.values().stream().filter(set -> !set.isEmpty()).count(),
                successful,
                failed,
                oldest,
                newest,
                byAction,
                byOutcome
        );
    }

    /**
     * Clear all traces (extended functionality)
     */
    public void clear() {
        // Clearing the index maps as well drops the emptied sets that removals leave behind.
        traces.clear();
        agentToTraces.clear();
        actionToTraces.clear();
        conversationToTraces.clear();
        tagToTraces.clear();
        outcomeToTraces.clear();
        triggerTypeToTraces.clear();
    }
}
