/*
 * Serves as the handle factory by building an AgentContextManager from the given agent ID,
 * snapshot store and decision trace store.
 */
package com.zalsavan.context.integration;

import com.zalsavan.context.ContextManagerHandle;
import com.zalsavan.context.decision.DecisionTraceStore;
import com.zalsavan.context.snapshot.SnapshotStore;

/**
 * Default factory implementation for creating context managers.
 */
public final class DefaultContextManagerFactory implements ContextManagerHandle.Factory {
    @Override
    public ContextManagerHandle create(String agentId, SnapshotStore snapshotStore, DecisionTraceStore decisionTraceStore) {
        // Nothing is cached, so each call, even for the same agent ID, yields a separate manager.
        return new AgentContextManager(agentId, snapshotStore, decisionTraceStore);
    }
}
