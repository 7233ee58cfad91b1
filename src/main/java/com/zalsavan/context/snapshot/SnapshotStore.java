package com.zalsavan.context.snapshot;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Stores context snapshots of agents.
 */
public interface SnapshotStore {

    /**
     * Figures about the stored snapshots.
     *
     * @param oldest the oldest snapshot's time, null when there are none
     * @param newest the newest snapshot's time, null when there are none
     */
    record SnapshotStoreStatistics(
            int totalSnapshots,
            int uniqueAgents,
            Instant oldest,
            Instant newest,
            Map<SnapshotTrigger, Integer> byTrigger
    ) {}

    void save(ContextSnapshot snapshot);

    Optional<ContextSnapshot> findById(String snapshotId);

    /** The agent's snapshots, newest first. */
    List<ContextSnapshot> findByAgent(String agentId);

    /** @return how many snapshots were deleted */
    int deleteOlderThan(Instant cutoff);

    int countByAgent(String agentId);

    SnapshotStoreStatistics getStatistics();
}
