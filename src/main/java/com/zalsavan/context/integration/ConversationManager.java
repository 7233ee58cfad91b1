package com.zalsavan.context.integration;

import com.zalsavan.context.entity.Entity;
import com.zalsavan.context.snapshot.SnapshotTrigger;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages conversation lifecycle and state for the context manager.
 *
 * <p>Handles:
 * <ul>
 *   <li>Starting and ending conversations</li>
 *   <li>Tracking current conversation ID</li>
 *   <li>Managing tracked entities and context variables</li>
 * </ul>
 *
 * @see AgentContextManager
 * @see com.zalsavan.context.integration.SnapshotManager
 */
final class ConversationManager {

    private static final Logger logger = LoggerFactory.getLogger(ConversationManager.class);

    private final SnapshotManager snapshotManager;
    /**
     * volatile so getters that read without the lock see the latest ID; every write happens under
     * lifecycleLock.
     */
    private volatile String currentConversationId;
    /**
     * Makes the check, the ID assignment and the snapshot one step, so concurrent lifecycle calls
     * cannot interleave.
     */
    private final Object lifecycleLock = new Object();
    private final Map<String, Entity> trackedEntities = new ConcurrentHashMap<>();
    private final Map<String, Object> contextVariables = new ConcurrentHashMap<>();

    ConversationManager(SnapshotManager snapshotManager) {
        this.snapshotManager = Objects.requireNonNull(snapshotManager, "Snapshot manager cannot be null");
    }

    /**
     * Starts a new conversation. Atomic: holds the lifecycle lock across ID assignment
     * and snapshot creation to prevent interleaving.
     *
     * @return The new conversation ID
     */
    String startConversation() {
        synchronized (lifecycleLock) {
            String conversationId = UUID.randomUUID().toString();
            // Any active conversation is replaced without an end snapshot. The ID is set before
            // the snapshot, so if snapshot creation throws, the new ID stays current.
            currentConversationId = conversationId;

            // Create snapshot of conversation start
            snapshotManager.createSnapshot(
                SnapshotTrigger.CONVERSATION_START,
                trackedEntities,
                contextVariables,
                conversationId
            );

            logger.debug("Started conversation: {}", conversationId);
            return conversationId;
        }
    }

    /**
     * Ensures a conversation exists. If no active conversation, creates one.
     * Atomic: reuses the lifecycle lock from startConversation().
     *
     * @return Existing or newly created conversation ID
     */
    String ensureConversation() {
        synchronized (lifecycleLock) {
            // The check and the creation happen under one lock, so concurrent callers get the same
            // ID and only one start snapshot is recorded.
            if (currentConversationId != null) {
                return currentConversationId;
            }
            String conversationId = UUID.randomUUID().toString();
            currentConversationId = conversationId;
            snapshotManager.createSnapshot(SnapshotTrigger.CONVERSATION_START,
                trackedEntities, contextVariables, conversationId);
            logger.debug("Ensured conversation: {}", conversationId);
            return conversationId;
        }
    }

    /**
     * Starts a conversation with a specific ID. Atomic.
     */
    void startConversation(String conversationId) {
        synchronized (lifecycleLock) {
            // The caller's ID is used unchanged and replaces any active conversation.
            currentConversationId = conversationId;

            snapshotManager.createSnapshot(
                SnapshotTrigger.CONVERSATION_START,
                trackedEntities,
                contextVariables,
                conversationId
            );

            logger.debug("Started conversation: {}", conversationId);
        }
    }

    /**
     * Ends the current conversation. Atomic: reads and clears the conversation ID
     * in a single step.
     */
    void endConversation() {
        synchronized (lifecycleLock) {
            String conversationId = currentConversationId;

            if (conversationId != null) {
                // The end snapshot is taken before the ID is cleared so it still carries the
                // ending conversation's ID. If the snapshot throws, the conversation stays active.
                snapshotManager.createSnapshot(
                    SnapshotTrigger.CONVERSATION_END,
                    trackedEntities,
                    contextVariables,
                    conversationId
                );

                logger.debug("Ended conversation: {}", conversationId);
                currentConversationId = null;
            }
        }
    }

    /**
     * Gets the current conversation ID.
     */
    Optional<String> getCurrentConversationId() {
        return Optional.ofNullable(currentConversationId);
    }

    /**
     * Gets the current conversation ID as a raw String for internal use.
     */
    String getCurrentConversationIdRaw() {
        // Null when no conversation is active; callers pass it through unchanged.
        return currentConversationId;
    }

    /**
     * Tracks an entity in the current context.
     */
    void trackEntity(Entity entity) {
        // Keyed by entity ID, so an entity with the same ID replaces the earlier one. A null ID
        // throws, since ConcurrentHashMap rejects null keys.
        trackedEntities.put(entity.getId(), entity);
    }

    /**
     * Untracks an entity.
     */
    void untrackEntity(String entityId) {
        trackedEntities.remove(entityId);
    }

    /**
     * Gets all tracked entities.
     */
    Collection<Entity> getTrackedEntities() {
        // Returns an immutable copy, not a view of the live map.
        return List.copyOf(trackedEntities.values());
    }

    /**
     * Clears all tracked entities.
     */
    void clearTrackedEntities() {
        trackedEntities.clear();
    }

    /**
     * Gets the tracked entities map for internal use.
     */
    Map<String, Entity> getTrackedEntitiesMap() {
        // Returns the live map, so holders see later tracking changes.
        return trackedEntities;
    }

    /**
     * Sets a context variable.
     */
    void setVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    /**
     * Gets a context variable.
     */
    Optional<Object> getVariable(String key) {
        // ConcurrentHashMap never stores null, so empty always means the key is absent.
        return Optional.ofNullable(contextVariables.get(key));
    }

    /**
     * Gets a context variable with type.
     */
    <T> Optional<T> getVariable(String key, Class<T> type) {
        Object value = contextVariables.get(key);
        // A value of another type yields empty rather than a ClassCastException.
        if (value != null && type.isInstance(value)) {
            return Optional.of(type.cast(value));
        }
        return Optional.empty();
    }

    /**
     * Removes a context variable.
     */
    void removeVariable(String key) {
        contextVariables.remove(key);
    }

    /**
     * Clears all context variables.
     */
    void clearVariables() {
        contextVariables.clear();
    }

    /**
     * Gets the context variables map for internal use.
     */
    Map<String, Object> getContextVariablesMap() {
        // Returns the live map, not a copy.
        return contextVariables;
    }
}
