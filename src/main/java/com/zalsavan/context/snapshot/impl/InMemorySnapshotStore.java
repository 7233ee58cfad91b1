/*
 * Keeps snapshots in memory in a ConcurrentHashMap by snapshot id, with three id-set indexes by
 * agent, conversation and trigger. save replaces an existing id by deleting it first. delete
 * removes the snapshot from the main map and then uses it to find its index entries. Queries map
 * index ids back to stored snapshots and drop ids with no entry. Most lists come back newest
 * first; findByConversation returns oldest first.
 */
package com.zalsavan.context.snapshot.impl;

import com.zalsavan.context.snapshot.ContextSnapshot;
import com.zalsavan.context.snapshot.SnapshotStore;
import com.zalsavan.context.snapshot.SnapshotTrigger;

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
 * 内存快照存储实现
 *
 * <p>基于 ConcurrentHashMap 的线程安全存储实现，数据不会持久化。
 *
 * <p>使用示例：
 * <pre>{@code
 * SnapshotStore snapshotStore = new InMemorySnapshotStore();
 * snapshotStore.save(snapshot);
 * }</pre>
 *
 * @see SnapshotStore
 */
public class InMemorySnapshotStore implements SnapshotStore {

    /**
     * The main map decides what exists: count, findById and findByTimeRange read only it, while
     * the index sets may keep empty sets after deletions.
     */
    private final Map<String, ContextSnapshot> snapshots = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> agentToSnapshots = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> conversationToSnapshots = new ConcurrentHashMap<>();
    private final Map<SnapshotTrigger, Set<String>> triggerToSnapshots = new ConcurrentHashMap<>();

    @Override
    public void save(ContextSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "Snapshot cannot be null");
        // Saving an existing id replaces the stored snapshot; deleting it first drops its old
        // index entries.
        delete(snapshot.getSnapshotId());
        snapshots.put(snapshot.getSnapshotId(), snapshot);

        // 更新索引
        agentToSnapshots.computeIfAbsent(snapshot.getAgentId(), k -> ConcurrentHashMap.newKeySet())
                .add(snapshot.getSnapshotId());

        triggerToSnapshots.computeIfAbsent(snapshot.getTrigger(), k -> ConcurrentHashMap.newKeySet())
                .add(snapshot.getSnapshotId());

        if (snapshot.getConversationId() != null) {
            conversationToSnapshots.computeIfAbsent(snapshot.getConversationId(), k -> ConcurrentHashMap.newKeySet())
                    .add(snapshot.getSnapshotId());
        }
    }

    @Override
    public Optional<ContextSnapshot> findById(String snapshotId) {
        return Optional.ofNullable(snapshots.get(snapshotId));
    }

    public Optional<ContextSnapshot> findLatestByAgent(String agentId) {
        // Head of findByAgent's newest-first list, so the snapshot with the latest timestamp.
        return findByAgent(agentId).stream().findFirst();
    }

    @Override
    public List<ContextSnapshot> findByAgent(String agentId) {
        Set<String> ids = agentToSnapshots.getOrDefault(agentId, Set.of());
        return ids.stream()
                .map(snapshots::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(ContextSnapshot::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    public List<ContextSnapshot> findByTrigger(SnapshotTrigger trigger) {
        Set<String> ids = triggerToSnapshots.getOrDefault(trigger, Set.of());
        return ids.stream()
                .map(snapshots::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(ContextSnapshot::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Scans every stored snapshot, since no index is kept by time; both bounds are inclusive.
     */
    public List<ContextSnapshot> findByTimeRange(Instant start, Instant end) {
        return snapshots.values().stream()
                .filter(s -> !s.getTimestamp().isBefore(start) && !s.getTimestamp().isAfter(end))
                .sorted(Comparator.comparing(ContextSnapshot::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    public List<ContextSnapshot> findByAgentAndTimeRange(String agentId, Instant start, Instant end) {
        return findByAgent(agentId).stream()
                .filter(s -> !s.getTimestamp().isBefore(start) && !s.getTimestamp().isAfter(end))
                .collect(Collectors.toList());
    }

    /**
     * Sorted ascending, oldest first, unlike the other finders.
     */
    public List<ContextSnapshot> findByConversation(String conversationId) {
        Set<String> ids = conversationToSnapshots.getOrDefault(conversationId, Set.of());
        return ids.stream()
                .map(snapshots::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(ContextSnapshot::getTimestamp))
                .collect(Collectors.toList());
    }

    /**
     * Removes the snapshot from the main map first and uses its agent, trigger and conversation to
     * find its index sets; emptied sets are left in place. Returns false for an unknown id.
     */
    public boolean delete(String snapshotId) {
        ContextSnapshot removed = snapshots.remove(snapshotId);
        if (removed != null) {
            // 从索引中移除
            agentToSnapshots.getOrDefault(removed.getAgentId(), Set.of()).remove(snapshotId);
            triggerToSnapshots.getOrDefault(removed.getTrigger(), Set.of()).remove(snapshotId);
            if (removed.getConversationId() != null) {
                conversationToSnapshots.getOrDefault(removed.getConversationId(), Set.of()).remove(snapshotId);
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the agent key outright, so getStatistics and countByAgent stop seeing the agent.
     * Only ids still in the main map are counted and cleaned from the trigger and conversation
     * sets.
     */
    public int deleteByAgent(String agentId) {
        Set<String> ids = agentToSnapshots.remove(agentId);
        if (ids == null || ids.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (String id : ids) {
            ContextSnapshot removed = snapshots.remove(id);
            if (removed != null) {
                count++;
                // 从其他索引中移除
                triggerToSnapshots.getOrDefault(removed.getTrigger(), Set.of()).remove(id);
                if (removed.getConversationId() != null) {
                    conversationToSnapshots.getOrDefault(removed.getConversationId(), Set.of()).remove(id);
                }
            }
        }
        return count;
    }

    @Override
    public int deleteOlderThan(Instant before) {
        // Ids are collected into a list first, so the main map is not modified while its values
        // are streamed. The bound is exclusive: a snapshot stamped exactly at before is kept.
        List<String> toDelete = snapshots.values().stream()
                .filter(s -> s.getTimestamp().isBefore(before))
                .map(ContextSnapshot::getSnapshotId)
                .toList();

        int count = 0;
        for (String id : toDelete) {
            if (delete(id)) {
                count++;
            }
        }
        return count;
    }

    public int count() {
        return snapshots.size();
    }

    @Override
    public int countByAgent(String agentId) {
        // Reads the agent's index set rather than scanning the main map; 0 for an unknown agent.
        return agentToSnapshots.getOrDefault(agentId, Set.of()).size();
    }

    @Override
    public SnapshotStoreStatistics getStatistics() {
        // An empty store returns zeros, null bounds and an empty trigger map without streaming.
        if (snapshots.isEmpty()) {
            return new SnapshotStoreStatistics(0, 0, null, null, Map.of());
        }

        Instant oldest = snapshots.values().stream()
                .map(ContextSnapshot::getTimestamp)
                .min(Instant::compareTo)
                .orElse(null);

        Instant newest = snapshots.values().stream()
                .map(ContextSnapshot::getTimestamp)
                .max(Instant::compareTo)
                .orElse(null);

        // Triggers whose ids were all deleted still have an empty set and appear with count 0.
        Map<SnapshotTrigger, Integer> byTrigger = new HashMap<>();
        for (Map.Entry<SnapshotTrigger, Set<String>> entry : triggerToSnapshots.entrySet()) {
            byTrigger.put(entry.getKey(), entry.getValue().size());
        }

        return new SnapshotStoreStatistics(
                snapshots.size(),
                // Agents whose snapshots were all deleted keep an empty set and are not counted.
                (int) agentToSnapshots.values().stream().filter(set -> !set.isEmpty()).count(),
                oldest,
                newest,
                byTrigger
        );
    }

    public void clear() {
        snapshots.clear();
        agentToSnapshots.clear();
        conversationToSnapshots.clear();
        triggerToSnapshots.clear();
    }
}
