/*
 * Persists context snapshots as checkpoints whose thread key is the agent id and whose checkpoint
 * id is the snapshot id. Beliefs, desires, intentions, entities and variables are flattened into
 * nested maps, lists, strings and numbers, and the trigger name and epoch-millisecond timestamp go
 * into the checkpoint metadata. Three in-memory id sets, by agent, conversation and trigger,
 * decide which checkpoints count as live: every query lists or fetches tuples from the
 * checkpointer, keeps only indexed ids and rebuilds snapshots through deserializeSnapshot. save
 * runs delete before put, and delete edits only the indexes, while deleteByAgent and clear also
 * remove checkpoints per agent. List results are sorted newest first.
 */
package com.zalsavan.context.snapshot.impl;

import com.zalsavan.context.entity.Entity;
import com.zalsavan.context.entity.EntityAttribute;
import com.zalsavan.context.entity.EntitySource;
import com.zalsavan.context.entity.EntityType;
import com.zalsavan.context.snapshot.ContextSnapshot;
import com.zalsavan.context.snapshot.SnapshotStore;
import com.zalsavan.context.snapshot.SnapshotTrigger;
import com.zalsavan.enums.agent.Priority;
import com.zalsavan.models.agent.Belief;
import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.Intention;
import com.zalsavan.state.Checkpointer;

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
 * 基于 Checkpointer 的快照存储实现
 *
 * <p>利用 Checkpointer 机制进行持久化。
 *
 * <p>使用示例：
 * <pre>{@code
 * SnapshotStore snapshotStore = new CheckpointerSnapshotStore(checkpointer);
 * snapshotStore.save(snapshot);
 * }</pre>
 *
 * @see SnapshotStore
 * @see Checkpointer
 */
public class CheckpointerSnapshotStore implements SnapshotStore {

    /**
     * Keys of the state map; serializeSnapshot writes them and deserializeSnapshot reads them, so
     * renaming one makes older checkpoints read back with that field empty or unset, since missing
     * list and map keys fall back to empty defaults.
     */
    private static final String STATE_KEY_BELIEFS = "beliefs";
    private static final String STATE_KEY_DESIRES = "desires";
    private static final String STATE_KEY_INTENTIONS = "intentions";
    private static final String STATE_KEY_ENTITIES = "entities";
    private static final String STATE_KEY_VARIABLES = "variables";
    private static final String STATE_KEY_CONVERSATION_ID = "conversationId";
    private static final String STATE_KEY_MESSAGE_COUNT = "messageCount";
    /**
     * Metadata keys written by save. Only the trigger entry is read back; the agent id comes from
     * the index key and the restored timestamp from tuple.timestamp().
     */
    private static final String META_KEY_AGENT_ID = "agentId";
    private static final String META_KEY_TRIGGER = "trigger";
    private static final String META_KEY_TIMESTAMP = "timestamp";

    /**
     * The three index maps below exist only in this instance. Lookups reach only snapshots saved
     * through this object and not deleted since; the checkpoints themselves stay.
     */
    private final Checkpointer checkpointer;
    // agentId -> Set<snapshotId>
    private final Map<String, Set<String>> agentToSnapshots = new ConcurrentHashMap<>();
    // conversationId -> Set<snapshotId>
    private final Map<String, Set<String>> conversationToSnapshots = new ConcurrentHashMap<>();
    // trigger -> Set<snapshotId>
    private final Map<SnapshotTrigger, Set<String>> triggerToSnapshots = new ConcurrentHashMap<>();

    /**
     * 构造存储实例
     *
     * @param checkpointer 底层检查点管理器
     */
    public CheckpointerSnapshotStore(Checkpointer checkpointer) {
        this.checkpointer = Objects.requireNonNull(checkpointer, "Checkpointer cannot be null");
    }

    /**
     * Trigger and timestamp must be non-null, because name() and toEpochMilli() are called on
     * them. delete must run before checkpointer.put: it finds the old version through findById,
     * which reads the stored checkpoint, so after put it would see the new conversation and
     * trigger and leave the old version's index entries in place. If the id was first saved under
     * another agent, delete strips it from that agent's set, but that agent's checkpoint remains.
     */
    @Override
    public void save(ContextSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "Snapshot cannot be null");

        String agentId = snapshot.getAgentId();
        String snapshotId = snapshot.getSnapshotId();

        // 序列化快照到状态 Map
        Map<String, Object> state = serializeSnapshot(snapshot);
        Map<String, Object> metadata = new HashMap<>();
        metadata.put(META_KEY_AGENT_ID, agentId);
        metadata.put(META_KEY_TRIGGER, snapshot.getTrigger().name());
        // Stored as epoch milliseconds; deserializeSnapshot never reads this entry.
        metadata.put(META_KEY_TIMESTAMP, snapshot.getTimestamp().toEpochMilli());

        // A snapshot saved again first leaves the index entries of its earlier version.
        delete(snapshotId);
        // 以快照 ID 作为检查点 ID 保存
        checkpointer.put(agentId, snapshotId, state, metadata);

        // 更新索引
        agentToSnapshots.computeIfAbsent(agentId, k -> ConcurrentHashMap.newKeySet()).add(snapshotId);
        // ConcurrentHashMap rejects null keys, so a snapshot without a conversation is not indexed
        // by conversation and never appears in findByConversation.
        if (snapshot.getConversationId() != null) {
            conversationToSnapshots.computeIfAbsent(snapshot.getConversationId(), k -> ConcurrentHashMap.newKeySet())
                    .add(snapshotId);
        }
        triggerToSnapshots.computeIfAbsent(snapshot.getTrigger(), k -> ConcurrentHashMap.newKeySet())
                .add(snapshotId);
    }

    @Override
    public Optional<ContextSnapshot> findById(String snapshotId) {
        // 需要遍历所有 agent 查找
        for (String agentId : agentToSnapshots.keySet()) {
            // Makes one checkpointer call per known agent. If two agents hold the same id,
            // ConcurrentHashMap iteration order decides which one is returned, and that order is
            // unspecified. A tuple with null state counts as absent, and so does an id that delete
            // removed from the index, although its checkpoint stays.
            if (!agentToSnapshots.get(agentId).contains(snapshotId)) {
                continue;
            }
            Checkpointer.CheckpointTuple tuple = checkpointer.getTuple(agentId, snapshotId);
            if (tuple != null && tuple.state() != null) {
                // The agent id from the loop, not anything in the metadata, becomes the restored
                // snapshot's agent id.
                return Optional.of(deserializeSnapshot(snapshotId, agentId, tuple));
            }
        }
        return Optional.empty();
    }

    /**
     * Takes the head of findByAgent's newest-first list. Snapshots with equal timestamps keep the
     * order checkpointer.list returned, because the stream sort is stable.
     */
    public Optional<ContextSnapshot> findLatestByAgent(String agentId) {
        List<ContextSnapshot> snapshots = findByAgent(agentId);
        return snapshots.isEmpty() ? Optional.empty() : Optional.of(snapshots.get(0));
    }

    @Override
    public List<ContextSnapshot> findByAgent(String agentId) {
        // Lists the checkpoints the checkpointer holds for the agent and keeps the ids still in
        // agentToSnapshots.
        List<Checkpointer.CheckpointTuple> tuples = checkpointer.list(agentId);
        // Each kept tuple is fully deserialized before sorting. Example: checkpoints a at 100 ms,
        // b at 300 ms and c at 200 ms, with b deleted from the index, yield [c, a]. An agent with
        // no index set matches nothing, through the empty default.
        return tuples.stream()
                .filter(tuple -> agentToSnapshots.getOrDefault(agentId, Set.of()).contains(tuple.checkpointId()))
                .map(tuple -> deserializeSnapshot(tuple.checkpointId(), agentId, tuple))
                .sorted(Comparator.comparing(ContextSnapshot::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Both bounds are inclusive: with start 100 ms and end 200 ms, snapshots at exactly 100 and
     * 200 are kept. The filter preserves findByAgent's newest-first order.
     */
    public List<ContextSnapshot> findByAgentAndTimeRange(String agentId, Instant start, Instant end) {
        return findByAgent(agentId).stream()
                .filter(s -> !s.getTimestamp().isBefore(start) && !s.getTimestamp().isAfter(end))
                .collect(Collectors.toList());
    }

    /**
     * Each id goes through findById, which scans the agent index and fetches one tuple. Ids whose
     * checkpoint is gone or has null state are dropped rather than failing.
     */
    public List<ContextSnapshot> findByConversation(String conversationId) {
        Set<String> snapshotIds = conversationToSnapshots.get(conversationId);
        if (snapshotIds == null || snapshotIds.isEmpty()) {
            return List.of();
        }

        return snapshotIds.stream()
                .map(this::findById)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(Comparator.comparing(ContextSnapshot::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Same resolution path as findByConversation, starting from the trigger's id set. A trigger
     * never saved, or whose ids were all deleted, yields an empty list.
     */
    public List<ContextSnapshot> findByTrigger(SnapshotTrigger trigger) {
        Set<String> snapshotIds = triggerToSnapshots.get(trigger);
        if (snapshotIds == null || snapshotIds.isEmpty()) {
            return List.of();
        }

        return snapshotIds.stream()
                .map(this::findById)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(Comparator.comparing(ContextSnapshot::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    /**
     * The range is inclusive at both ends and is tested on the checkpoint's own timestamp, the
     * same value deserializeSnapshot restores.
     */
    public List<ContextSnapshot> findByTimeRange(Instant start, Instant end) {
        // 需要遍历所有 agent
        List<ContextSnapshot> results = new ArrayList<>();
        for (String agentId : agentToSnapshots.keySet()) {
            List<Checkpointer.CheckpointTuple> tuples = checkpointer.list(agentId);
            for (Checkpointer.CheckpointTuple tuple : tuples) {
                // Filters on the raw tuple timestamp and the index before deserializing, so
                // checkpoints outside the range or deleted are never decoded.
                Instant timestamp = Instant.ofEpochMilli(tuple.timestamp());
                if (!timestamp.isBefore(start) && !timestamp.isAfter(end)
                        && agentToSnapshots.get(agentId).contains(tuple.checkpointId())) {
                    results.add(deserializeSnapshot(tuple.checkpointId(), agentId, tuple));
                }
            }
        }
        // Results from all agents are merged and then sorted newest first.
        return results.stream()
                .sorted(Comparator.comparing(ContextSnapshot::getTimestamp).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Reads the snapshot first, because its conversation and trigger are needed to find the other
     * index sets that hold the id. Returns false for an id no agent set holds, including one
     * already deleted. Emptied sets stay in the maps, which getStatistics relies on when counting
     * agents.
     */
    public boolean delete(String snapshotId) {
        // 遍历找到并删除
        Optional<ContextSnapshot> snapshot = findById(snapshotId);
        if (snapshot.isEmpty()) {
            return false;
        }

        String agentId = snapshot.get().getAgentId();
        agentToSnapshots.getOrDefault(agentId, Set.of()).remove(snapshotId);
        if (snapshot.get().getConversationId() != null) {
            conversationToSnapshots.getOrDefault(snapshot.get().getConversationId(), Set.of()).remove(snapshotId);
        }
        triggerToSnapshots.getOrDefault(snapshot.get().getTrigger(), Set.of()).remove(snapshotId);

        // 注意：这里只从索引中移除，Checkpointer 中的数据不删除
        return true;
    }

    /**
     * The agent's set is removed first. Each of its ids is then removed from every conversation
     * and trigger set, because the sets that hold it are not looked up. The count returned is the
     * number of ids indexed for the agent, not the number of checkpoints checkpointer.delete
     * removes, which also include checkpoints earlier removed only from the index. An unknown
     * agent returns 0 without touching the checkpointer.
     */
    public int deleteByAgent(String agentId) {
        Set<String> snapshotIds = agentToSnapshots.remove(agentId);
        if (snapshotIds == null) {
            return 0;
        }

        // 从全局索引中移除
        for (String snapshotId : snapshotIds) {
            conversationToSnapshots.values().forEach(set -> set.remove(snapshotId));
            triggerToSnapshots.values().forEach(set -> set.remove(snapshotId));
        }

        // 删除 Checkpointer 中的数据
        checkpointer.delete(agentId);
        return snapshotIds.size();
    }

    /**
     * Iterates over a copy of the agent keys. The cutoff is exclusive: a checkpoint stamped
     * exactly at the cutoff stays. Each match costs a delete, which runs findById across all
     * agents and removes only index entries.
     */
    @Override
    public int deleteOlderThan(Instant cutoff) {
        int deleted = 0;
        for (String agentId : new HashSet<>(agentToSnapshots.keySet())) {
            List<Checkpointer.CheckpointTuple> tuples = checkpointer.list(agentId);
            for (Checkpointer.CheckpointTuple tuple : tuples) {
                Instant timestamp = Instant.ofEpochMilli(tuple.timestamp());
                // Counted only when delete removed it; a checkpoint deleted before stays behind.
                if (timestamp.isBefore(cutoff) && delete(tuple.checkpointId())) {
                    deleted++;
                }
            }
        }
        return deleted;
    }

    /**
     * Sums the sizes of the per-agent id sets, so it counts live indexed snapshots, not stored
     * checkpoints; the long sum is narrowed to int.
     */
    public int count() {
        return (int) agentToSnapshots.values().stream().mapToLong(Set::size).sum();
    }

    /**
     * Gives 0 for an agent never saved or removed by deleteByAgent. An agent whose ids were all
     * deleted one by one also gives 0, through its empty set.
     */
    @Override
    public int countByAgent(String agentId) {
        Set<String> snapshots = agentToSnapshots.get(agentId);
        return snapshots != null ? snapshots.size() : 0;
    }

    @Override
    public SnapshotStoreStatistics getStatistics() {
        int total = count();
        Set<String> agents = agentToSnapshots.keySet();

        // Triggers whose ids were all deleted keep an empty set and appear here with count 0.
        Map<SnapshotTrigger, Integer> byTrigger = triggerToSnapshots.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().size()));

        Instant oldest = null;
        Instant newest = null;

        // Oldest and newest come from the indexed checkpoints listed per agent. Both stay null
        // when there is none.
        for (String agentId : agents) {
            List<Checkpointer.CheckpointTuple> tuples = checkpointer.list(agentId);
            for (Checkpointer.CheckpointTuple tuple : tuples) {
                if (!agentToSnapshots.get(agentId).contains(tuple.checkpointId())) {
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

        // Agents whose snapshots were all deleted keep an empty set and are not counted.
        int uniqueAgents = (int) agentToSnapshots.values().stream().filter(set -> !set.isEmpty()).count();
        return new SnapshotStoreStatistics(total, uniqueAgents, oldest, newest, byTrigger);
    }

    /**
     * Deletes each indexed agent's checkpoints, including those already removed from the index by
     * delete, because agent keys stay after their sets empty. Checkpoints of agents never saved
     * through this instance are untouched.
     */
    public void clear() {
        for (String agentId : new HashSet<>(agentToSnapshots.keySet())) {
            checkpointer.delete(agentId);
        }
        agentToSnapshots.clear();
        conversationToSnapshots.clear();
        triggerToSnapshots.clear();
    }

    // ========== 序列化/反序列化方法 ==========

    private Map<String, Object> serializeSnapshot(ContextSnapshot snapshot) {
        // Builds the state from plain maps, lists, strings and numbers so deserializeSnapshot can
        // rebuild it with casts. Variables go into a new HashMap, but their values are the same
        // objects as in the snapshot.
        Map<String, Object> state = new HashMap<>();

        // 序列化信念
        state.put(STATE_KEY_BELIEFS, snapshot.getBeliefs().stream()
                .map(this::serializeBelief)
                .collect(Collectors.toList()));

        // 序列化愿望
        state.put(STATE_KEY_DESIRES, snapshot.getDesires().stream()
                .map(this::serializeDesire)
                .collect(Collectors.toList()));

        // 序列化意图
        state.put(STATE_KEY_INTENTIONS, snapshot.getIntentions().stream()
                .map(this::serializeIntention)
                .collect(Collectors.toList()));

        // 序列化实体
        state.put(STATE_KEY_ENTITIES, snapshot.getEntities().stream()
                .map(this::serializeEntity)
                .collect(Collectors.toList()));

        // 序列化变量
        state.put(STATE_KEY_VARIABLES, new HashMap<>(snapshot.getVariables()));

        // 序列化其他字段
        if (snapshot.getConversationId() != null) {
            // Written only when present; deserializeSnapshot checks for the key, so a snapshot
            // without a conversation reads back without one.
            state.put(STATE_KEY_CONVERSATION_ID, snapshot.getConversationId());
        }
        // Read back through Number.intValue, so a checkpointer that returns it as another numeric
        // type still restores it.
        state.put(STATE_KEY_MESSAGE_COUNT, snapshot.getMessageCount());

        return state;
    }

    /**
     * Snapshot id and agent id come from the caller, the timestamp from the tuple, and the trigger
     * from metadata when present. Missing lists and maps default to empty. The unchecked casts
     * assume the shapes serializeSnapshot wrote; any other shape fails with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private ContextSnapshot deserializeSnapshot(String snapshotId, String agentId,
                                                 Checkpointer.CheckpointTuple tuple) {
        Map<String, Object> state = tuple.state();
        Map<String, Object> metadata = tuple.metadata();

        ContextSnapshot.Builder builder = ContextSnapshot.builder()
                .snapshotId(snapshotId)
                .agentId(agentId)
                .timestamp(Instant.ofEpochMilli(tuple.timestamp()));

        // 从 metadata 恢复触发类型
        if (metadata != null && metadata.containsKey(META_KEY_TRIGGER)) {
            // SnapshotTrigger.valueOf throws IllegalArgumentException if the stored name matches
            // no current constant. Without the entry, trigger is never set on the builder.
            builder.trigger(SnapshotTrigger.valueOf((String) metadata.get(META_KEY_TRIGGER)));
        }

        // 恢复信念
        List<Map<String, Object>> beliefs = (List<Map<String, Object>>)
                state.getOrDefault(STATE_KEY_BELIEFS, List.of());
        for (Map<String, Object> b : beliefs) {
            builder.belief(deserializeBelief(b));
        }

        // 恢复愿望
        List<Map<String, Object>> desires = (List<Map<String, Object>>)
                state.getOrDefault(STATE_KEY_DESIRES, List.of());
        for (Map<String, Object> d : desires) {
            builder.desire(deserializeDesire(d));
        }

        // 恢复意图
        List<Map<String, Object>> intentions = (List<Map<String, Object>>)
                state.getOrDefault(STATE_KEY_INTENTIONS, List.of());
        for (Map<String, Object> i : intentions) {
            builder.intention(deserializeIntention(i));
        }

        // 恢复实体
        List<Map<String, Object>> entities = (List<Map<String, Object>>)
                state.getOrDefault(STATE_KEY_ENTITIES, List.of());
        for (Map<String, Object> e : entities) {
            builder.entity(deserializeEntity(e));
        }

        // 恢复变量
        Map<String, Object> variables = (Map<String, Object>)
                state.getOrDefault(STATE_KEY_VARIABLES, Map.of());
        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            builder.variable(entry.getKey(), entry.getValue());
        }

        // 恢复其他字段
        if (state.containsKey(STATE_KEY_CONVERSATION_ID)) {
            builder.conversationId((String) state.get(STATE_KEY_CONVERSATION_ID));
        }
        if (state.containsKey(STATE_KEY_MESSAGE_COUNT)) {
            builder.messageCount(((Number) state.get(STATE_KEY_MESSAGE_COUNT)).intValue());
        }

        return builder.build();
    }

    // ========== 各组件序列化 ==========

    private Map<String, Object> serializeBelief(Belief belief) {
        // Confidence is read back through Number.doubleValue, so an integer from storage is also
        // accepted.
        Map<String, Object> map = new HashMap<>();
        map.put("content", belief.getContent());
        map.put("confidence", belief.getConfidence());
        map.put("source", belief.getSource());
        return map;
    }

    private Belief deserializeBelief(Map<String, Object> map) {
        // A missing confidence entry throws NullPointerException when it is unboxed. Content and
        // source are passed through as stored, null included.
        return new Belief(
                (String) map.get("content"),
                ((Number) map.get("confidence")).doubleValue(),
                (String) map.get("source")
        );
    }

    private Map<String, Object> serializeDesire(Desire desire) {
        Map<String, Object> map = new HashMap<>();
        map.put("objective", desire.objective());
        // Priority is kept by enum name and restored with Priority.valueOf, which throws
        // IllegalArgumentException for an unknown name.
        map.put("priority", desire.priority().name());
        map.put("rationale", desire.rationale());
        return map;
    }

    private Desire deserializeDesire(Map<String, Object> map) {
        return new Desire(
                (String) map.get("objective"),
                Priority.valueOf((String) map.get("priority")),
                (String) map.get("rationale")
        );
    }

    private Map<String, Object> serializeIntention(Intention intention) {
        Map<String, Object> map = new HashMap<>();
        // Only the task description and approach are written, and deserializeIntention rebuilds
        // the intention from these two with the two-argument constructor.
        map.put("taskDescription", intention.getTaskDescription());
        map.put("approach", intention.getApproach());
        return map;
    }

    private Intention deserializeIntention(Map<String, Object> map) {
        return new Intention(
                (String) map.get("taskDescription"),
                (String) map.get("approach")
        );
    }

    private Map<String, Object> serializeEntity(Entity entity) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", entity.getId());
        map.put("type", entity.getType().name());

        // 序列化属性
        Map<String, Map<String, Object>> attrs = new HashMap<>();
        // Attributes are keyed by name; a name for which getAttribute returns empty is skipped.
        for (String attrName : entity.getAttributeNames()) {
            entity.getAttribute(attrName).ifPresent(attr -> {
                Map<String, Object> attrMap = new HashMap<>();
                attrMap.put("name", attr.name());
                attrMap.put("value", attr.value());
                attrMap.put("sourceId", attr.sourceId());
                attrMap.put("confidence", attr.confidence());
                // toEpochMilli drops sub-millisecond precision: an instant 1.5 ms after the epoch
                // reads back as 1 ms.
                attrMap.put("observedAt", attr.observedAt().toEpochMilli());
                attrs.put(attrName, attrMap);
            });
        }
        map.put("attributes", attrs);

        // 序列化来源
        List<Map<String, Object>> sources = new ArrayList<>();
        for (EntitySource source : entity.getSources()) {
            Map<String, Object> srcMap = new HashMap<>();
            srcMap.put("id", source.getId());
            srcMap.put("type", source.getType().name());
            srcMap.put("name", source.getName());
            // Source priority is read back through Number.intValue.
            srcMap.put("priority", source.getPriority());
            sources.add(srcMap);
        }
        map.put("sources", sources);

        return map;
    }

    /**
     * The outer attribute key is ignored on the way back; each attribute takes its name from its
     * own name entry. Enum fields are restored through valueOf and numbers through Number.
     */
    @SuppressWarnings("unchecked")
    private Entity deserializeEntity(Map<String, Object> map) {
        Entity.Builder builder = Entity.builder()
                .id((String) map.get("id"))
                .type(EntityType.valueOf((String) map.get("type")));

        // 恢复属性
        Map<String, Map<String, Object>> attrs = (Map<String, Map<String, Object>>)
                map.getOrDefault("attributes", Map.of());
        for (Map.Entry<String, Map<String, Object>> entry : attrs.entrySet()) {
            Map<String, Object> attrMap = entry.getValue();
            EntityAttribute attr = EntityAttribute.full(
                    (String) attrMap.get("name"),
                    attrMap.get("value"),
                    (String) attrMap.get("sourceId"),
                    ((Number) attrMap.get("confidence")).doubleValue(),
                    Instant.ofEpochMilli(((Number) attrMap.get("observedAt")).longValue())
            );
            builder.attribute(attr);
        }

        // 恢复来源
        List<Map<String, Object>> sources = (List<Map<String, Object>>)
                map.getOrDefault("sources", List.of());
        for (Map<String, Object> srcMap : sources) {
            EntitySource source = EntitySource.builder()
                    .id((String) srcMap.get("id"))
                    .type(EntitySource.SourceType.valueOf((String) srcMap.get("type")))
                    .name((String) srcMap.get("name"))
                    .priority(((Number) srcMap.get("priority")).intValue())
                    .build();
            builder.source(source);
        }

        return builder.build();
    }
}
