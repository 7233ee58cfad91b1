/*
 * Exercises the agent context manager end to end. It tracks decisions inside a conversation, runs
 * actions through traced execution, queries the recorded traces and inspects the snapshots that
 * build up along the way. A second test covers variables, snapshot diffs and direct trace creation
 * on in-memory stores.
 */
package com.zalsavan.context.integration;

import com.zalsavan.context.decision.DecisionOutcome;
import com.zalsavan.context.decision.DecisionTrace;
import com.zalsavan.context.decision.impl.CheckpointerDecisionTraceStore;
import com.zalsavan.context.decision.impl.InMemoryDecisionTraceStore;
import com.zalsavan.context.entity.Entity;
import com.zalsavan.context.snapshot.ContextSnapshot;
import com.zalsavan.context.snapshot.SnapshotDiff;
import com.zalsavan.context.snapshot.SnapshotTrigger;
import com.zalsavan.context.snapshot.impl.CheckpointerSnapshotStore;
import com.zalsavan.context.snapshot.impl.InMemorySnapshotStore;
import com.zalsavan.enums.agent.Priority;
import com.zalsavan.models.agent.Belief;
import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.Intention;
import com.zalsavan.stubs.InMemoryCheckpointer;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentContextManagerTest {

    @Test
    void tracesDecisionsWithSnapshotsInAConversation() {
        InMemoryCheckpointer checkpointer = new InMemoryCheckpointer();
        // Both stores share one checkpointer, so snapshots and decision traces are persisted side
        // by side. The cast is needed because the factory's declared return type is not the agent
        // manager itself.
        AgentContextManager manager = (AgentContextManager) new DefaultContextManagerFactory()
                .create("agent-1", new CheckpointerSnapshotStore(checkpointer), new CheckpointerDecisionTraceStore(checkpointer));
        String conversation = manager.startConversation();
        manager.trackEntity(Entity.builder().id("order-7").build());
        manager.setVariable("step", 1);

        // The suppliers provide the beliefs, desires and intentions recorded with the trace, and
        // the action's own return value is passed back to the caller.
        String answer = manager.executeWithTrace("Refund order 7", () -> "refunded",
                () -> List.of(new Belief("Order 7 arrived broken", 0.9, "customer")),
                () -> List.of(new Desire("Keep the customer", Priority.HIGH, "loyal")),
                () -> List.of(new Intention("Refund order", "full refund")));
        assertEquals("refunded", answer);
        // The action's exception reaches the caller unchanged, yet the failed decision is still
        // counted, which brings the total to two below.
        assertThrows(IllegalStateException.class,
                () -> manager.executeWithTrace("Charge card", () -> { throw new IllegalStateException("declined"); }));

        assertEquals(2, manager.getDecisionCount());
        // The action name is the intention text upper-cased with spaces turned into underscores,
        // so "Refund order" is found as REFUND_ORDER.
        DecisionTrace refund = manager.findDecisionsByAction("REFUND_ORDER").getFirst();
        assertEquals(conversation, refund.getConversationId().orElseThrow());
        assertEquals("refunded", refund.getOutcome().orElseThrow().getResult());
        DecisionTrace failed = manager.findFailedDecisions().getFirst();
        // The failure keeps the thrown exception's message, "declined", in the outcome's error.
        assertEquals("declined", failed.getOutcome().orElseThrow().getError().orElseThrow().message());
        assertEquals(2, manager.findDecisionsInCurrentConversation().size());
        assertTrue(manager.explainDecision(refund.getTraceId()).orElseThrow().contains("Refund order 7"));
        assertEquals(2, manager.summarizeRecentDecisions(5).size());
        // With a similarity threshold of 0.5, exactly one other recorded decision counts as a
        // precedent of the refund.
        assertEquals(1, manager.findPrecedents(refund, 0.5).size());

        manager.endConversation();
        List<ContextSnapshot> snapshots = manager.getRecentSnapshots(10);
        // The conversation leaves six snapshots in all. One of them carries the CONVERSATION_END
        // trigger and holds the tracked entity and variables as they stood at the end.
        assertEquals(6, snapshots.size());
        ContextSnapshot end = snapshots.stream().filter(s -> s.getTrigger() == SnapshotTrigger.CONVERSATION_END)
                .findFirst().orElseThrow();
        assertEquals("order-7", end.getEntities().getFirst().getId());
        assertEquals(Map.of("step", 1), end.getVariables());
    }

    @Test
    void variablesAndSnapshotDiffs() {
        // Direct construction with in-memory stores skips the factory and any checkpointer.
        AgentContextManager manager = new AgentContextManager("a", new InMemorySnapshotStore(), new InMemoryDecisionTraceStore());
        manager.setVariable("step", 1);
        ContextSnapshot before = manager.createSnapshot(SnapshotTrigger.MANUAL);
        manager.setVariable("step", 2);
        ContextSnapshot after = manager.createSnapshot(SnapshotTrigger.MANUAL);

        SnapshotDiff diff = manager.diffSnapshots(before.getSnapshotId(), after.getSnapshotId()).orElseThrow();
        // A changed variable is reported as a two-element list of its old value and its new value.
        assertEquals(Map.of("step", List.of(1, 2)), diff.changedVariables());
        assertEquals(2, manager.getVariable("step", Integer.class).orElseThrow());
        // An unknown snapshot id gives an empty Optional instead of an exception.
        assertTrue(manager.diffSnapshots(before.getSnapshotId(), "missing").isEmpty());
        assertEquals(DecisionOutcome.OutcomeStatus.SUCCESS, manager.createTrace(DecisionTrace.builder()
                .outcome(DecisionOutcome.success().build())).getOutcome().orElseThrow().getStatus());
        // Only the two manual snapshots exist, so creating a trace does not add a snapshot of its
        // own.
        assertEquals(2, manager.getSnapshotStatistics().totalSnapshots());
    }
}
