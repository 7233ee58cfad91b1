/*
 * Holds checkpoints in memory, per thread, in insertion order, with state and metadata copied into
 * unmodifiable maps; list returns a snapshot.
 */
package com.zalsavan.stubs;

import com.zalsavan.state.Checkpointer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the durable Checkpointer a caller hands in: keeps checkpoints in memory, for tests
 * and the example. Each checkpoint is stamped with the time it was stored.
 */
public final class InMemoryCheckpointer implements Checkpointer {

    private final Map<String, Map<String, CheckpointTuple>> threads = new ConcurrentHashMap<>();

    @Override
    public void put(String threadId, String checkpointId, Map<String, Object> state, Map<String, Object> metadata) {
        threads.computeIfAbsent(threadId, id -> Collections.synchronizedMap(new LinkedHashMap<>()))
                .put(checkpointId, new CheckpointTuple(threadId, checkpointId, copy(state), copy(metadata),
                        System.currentTimeMillis()));
    }

    @Override
    public CheckpointTuple getTuple(String threadId, String checkpointId) {
        Map<String, CheckpointTuple> thread = threads.get(threadId);
        return thread != null ? thread.get(checkpointId) : null;
    }

    @Override
    public List<CheckpointTuple> list(String threadId) {
        Map<String, CheckpointTuple> thread = threads.get(threadId);
        if (thread == null) {
            return List.of();
        }
        synchronized (thread) {
            return new ArrayList<>(thread.values());
        }
    }

    @Override
    public void delete(String threadId) {
        threads.remove(threadId);
    }

    private static Map<String, Object> copy(Map<String, Object> map) {
        return map != null ? Collections.unmodifiableMap(new HashMap<>(map)) : null;
    }
}
