package com.zalsavan.state;

import java.util.List;
import java.util.Map;

/**
 * Durable storage of state checkpoints, grouped in threads. The library's caller hands in the
 * implementation.
 */
public interface Checkpointer {

    /**
     * A stored checkpoint.
     *
     * @param timestamp when it was stored, in epoch milliseconds
     */
    record CheckpointTuple(String threadId, String checkpointId, Map<String, Object> state,
                           Map<String, Object> metadata, long timestamp) {}

    /**
     * Store a checkpoint; the same ids again overwrite it. The maps may hold null values.
     */
    void put(String threadId, String checkpointId, Map<String, Object> state, Map<String, Object> metadata);

    /**
     * @return the checkpoint, or null when absent
     */
    CheckpointTuple getTuple(String threadId, String checkpointId);

    /**
     * @return the thread's checkpoints, empty (never null) when there are none
     */
    List<CheckpointTuple> list(String threadId);

    /**
     * Delete a whole thread.
     */
    void delete(String threadId);
}
