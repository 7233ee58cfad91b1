package com.zalsavan.context;

import com.zalsavan.context.decision.DecisionTraceStore;
import com.zalsavan.context.snapshot.SnapshotStore;

/**
 * An agent's context manager, as handed out by a {@link Factory}.
 */
public interface ContextManagerHandle {

    /**
     * Creates a context manager for an agent over the given stores.
     */
    interface Factory {
        ContextManagerHandle create(String agentId, SnapshotStore snapshotStore, DecisionTraceStore decisionTraceStore);
    }
}
