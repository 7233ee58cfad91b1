package com.zalsavan.context.integration;

import com.zalsavan.context.entity.Entity;
import com.zalsavan.context.snapshot.ContextSnapshot;
import com.zalsavan.context.snapshot.SnapshotDiff;
import com.zalsavan.context.snapshot.SnapshotStore;
import com.zalsavan.context.snapshot.SnapshotTrigger;
import com.zalsavan.models.agent.Belief;
import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.Intention;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles snapshot creation and retrieval for an agent.
 *
 * <p>It focuses solely on snapshot operations.
 */
final class SnapshotManager {

    private static final Logger logger = LoggerFactory.getLogger(SnapshotManager.class);

    private final String agentId;
    private final SnapshotStore snapshotStore;

    /**
     * Creates a new SnapshotManager (package-private for internal use).
     *
     * @param agentId the agent identifier
     * @param snapshotStore the store for persisting snapshots
     */
    SnapshotManager(String agentId, SnapshotStore snapshotStore) {
        this.agentId = Objects.requireNonNull(agentId, "Agent ID cannot be null");
        this.snapshotStore = Objects.requireNonNull(snapshotStore, "Snapshot store cannot be null");
    }

    /**
     * Creates a snapshot of the current context.
     *
     * @param trigger what caused this snapshot
     * @param beliefs current beliefs
     * @param desires current desires
     * @param intentions current intentions
     * @param trackedEntities entities being tracked
     * @param contextVariables current context variables
     * @param conversationId the current conversation ID
     * @return the created snapshot
     */
    ContextSnapshot createSnapshot(SnapshotTrigger trigger,
                                   List<Belief> beliefs,
                                   List<Desire> desires,
                                   List<Intention> intentions,
                                   Map<String, Entity> trackedEntities,
                                   Map<String, Object> contextVariables,
                                   String conversationId) {
        // The agent ID always comes from this manager, never from the caller.
        ContextSnapshot.Builder builder = ContextSnapshot.builder()
                .agentId(agentId)
                .trigger(trigger);

        // Add BDI state
        if (beliefs != null) {
            // Null BDI lists are skipped and add nothing.
            for (Belief belief : beliefs) {
                builder.belief(belief);
            }
        }
        if (desires != null) {
            for (Desire desire : desires) {
                builder.desire(desire);
            }
        }
        if (intentions != null) {
            for (Intention intention : intentions) {
                builder.intention(intention);
            }
        }

        // Add entities
        for (Entity entity : trackedEntities.values()) {
            // Tracked entities and context variables are not null-checked, so passing null throws
            // NullPointerException; only entity values are added and map keys are ignored.
            builder.entity(entity);
        }

        // Add variables
        for (Map.Entry<String, Object> entry : contextVariables.entrySet()) {
            builder.variable(entry.getKey(), entry.getValue());
        }

        // Add conversation
        if (conversationId != null) {
            // A null conversation ID leaves the snapshot without one.
            builder.conversationId(conversationId);
        }

        ContextSnapshot snapshot = builder.build();
        // Every call persists a new snapshot before it is returned.
        snapshotStore.save(snapshot);

        logger.debug("Created snapshot {} for agent {} with trigger {}",
                snapshot.getSnapshotId(), agentId, trigger);

        return snapshot;
    }

    /**
     * Creates a snapshot of the current context (simplified version).
     *
     * @param trigger what caused this snapshot
     * @param trackedEntities entities being tracked
     * @param contextVariables current context variables
     * @param conversationId the current conversation ID
     * @return the created snapshot
     */
    ContextSnapshot createSnapshot(SnapshotTrigger trigger,
                                   Map<String, Entity> trackedEntities,
                                   Map<String, Object> contextVariables,
                                   String conversationId) {
        // Empty BDI lists yield a snapshot holding only entities, variables and conversation.
        return createSnapshot(trigger,
                List.of(), List.of(), List.of(),
                trackedEntities, contextVariables, conversationId);
    }

    /**
     * Retrieves a snapshot by ID.
     */
    Optional<ContextSnapshot> findSnapshot(String snapshotId) {
        return snapshotStore.findById(snapshotId);
    }

    /**
     * Gets snapshots for this agent, up to the given limit.
     */
    List<ContextSnapshot> getRecentSnapshots(int limit) {
        // Takes the first limit snapshots in whatever order findByAgent returns them; a negative
        // limit makes Stream.limit throw IllegalArgumentException.
        return snapshotStore.findByAgent(agentId).stream()
                .limit(limit)
                .toList();
    }

    /**
     * Gets the diff between two snapshots.
     */
    Optional<SnapshotDiff> diffSnapshots(String beforeId, String afterId) {
        // Both IDs are always looked up, even when the first is missing.
        Optional<ContextSnapshot> before = snapshotStore.findById(beforeId);
        Optional<ContextSnapshot> after = snapshotStore.findById(afterId);

        if (before.isPresent() && after.isPresent()) {
            // The diff runs from before to after; swapping the arguments reverses it.
            return Optional.of(before.get().diff(after.get()));
        }
        // Empty when either snapshot is missing, without saying which one.
        return Optional.empty();
    }

    /**
     * Gets the snapshot statistics.
     */
    SnapshotStore.SnapshotStoreStatistics getSnapshotStatistics() {
        // Statistics cover the whole store, not only this agent.
        return snapshotStore.getStatistics();
    }

    /**
     * Gets the total number of snapshots.
     */
    int getSnapshotCount() {
        return snapshotStore.countByAgent(agentId);
    }

    /**
     * Cleans up old snapshots.
     */
    int cleanupOldSnapshots(Instant olderThan) {
        // Deletes old snapshots of every agent in the store and returns the count removed.
        return snapshotStore.deleteOlderThan(olderThan);
    }

    /**
     * Gets the underlying snapshot store.
     */
    SnapshotStore getSnapshotStore() {
        return snapshotStore;
    }
}
