/*
 * Runs one contract test against both snapshot stores, covering save, lookup by id and by agent,
 * per-agent counts, statistics and deletion by age. It then checks that the checkpointer-backed
 * store restores every persisted field and forgets deleted snapshots, and that a snapshot diff
 * reports added, removed and changed beliefs, intentions, entities and variables.
 */
package com.zalsavan.context.snapshot;

import com.zalsavan.context.entity.Entity;
import com.zalsavan.context.entity.EntityAttribute;
import com.zalsavan.context.entity.EntitySource;
import com.zalsavan.context.entity.EntityType;
import com.zalsavan.context.snapshot.impl.CheckpointerSnapshotStore;
import com.zalsavan.context.snapshot.impl.InMemorySnapshotStore;
import com.zalsavan.enums.agent.Priority;
import com.zalsavan.models.agent.Belief;
import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.Intention;
import com.zalsavan.stubs.InMemoryCheckpointer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SnapshotStoreTest {

    /**
     * Builds a minimal snapshot that sets only the agent and the trigger, leaving the id to the
     * builder.
     */
    private static ContextSnapshot snapshot(String agent, SnapshotTrigger trigger) {
        return ContextSnapshot.builder().agentId(agent).trigger(trigger).build();
    }

    /**
     * Both store implementations must pass the identical sequence of assertions.
     */
    @ParameterizedTest
    @ValueSource(strings = {"memory", "checkpointer"})
    void savesFindsCountsAndCleansUp(String kind) throws InterruptedException {
        SnapshotStore store = kind.equals("memory") ? new InMemorySnapshotStore()
                : new CheckpointerSnapshotStore(new InMemoryCheckpointer());
        ContextSnapshot first = snapshot("a1", SnapshotTrigger.PRE_DECISION);
        store.save(first);
        // The short pause gives the two a1 snapshots different creation times, so the newest-first
        // order asserted below is well defined.
        Thread.sleep(5);
        ContextSnapshot second = snapshot("a1", SnapshotTrigger.POST_DECISION);
        store.save(second);
        store.save(snapshot("a2", SnapshotTrigger.PRE_DECISION));

        assertEquals(SnapshotTrigger.POST_DECISION, store.findById(second.getSnapshotId()).orElseThrow().getTrigger());
        // Lookup by agent returns the newest snapshot first.
        assertEquals(List.of(second.getSnapshotId(), first.getSnapshotId()),
                store.findByAgent("a1").stream().map(ContextSnapshot::getSnapshotId).toList());
        assertEquals(2, store.countByAgent("a1"));
        SnapshotStore.SnapshotStoreStatistics stats = store.getStatistics();
        assertEquals(3, stats.totalSnapshots());
        assertEquals(2, stats.uniqueAgents());
        // Trigger counts span all agents: two PRE_DECISION snapshots, one from each agent.
        assertEquals(2, stats.byTrigger().get(SnapshotTrigger.PRE_DECISION));

        // A cutoff one minute ahead lies after every snapshot, so all three are deleted.
        Instant later = Instant.now().plus(Duration.ofMinutes(1));
        assertEquals(3, store.deleteOlderThan(later));
        // A second sweep finds nothing left and returns zero instead of failing.
        assertEquals(0, store.deleteOlderThan(later));
        assertTrue(store.findById(first.getSnapshotId()).isEmpty());
        assertTrue(store.findByAgent("a1").isEmpty());
        // An empty store reports null as the oldest timestamp.
        assertNull(store.getStatistics().oldest());
    }

    @Test
    void checkpointerStoreRoundTripsEveryPersistedFieldAndForgetsDeleted() {
        CheckpointerSnapshotStore store = new CheckpointerSnapshotStore(new InMemoryCheckpointer());
        EntitySource crm = EntitySource.builder().id("crm").type(EntitySource.SourceType.DATABASE).name("CRM")
                .priority(3).build();
        Entity ann = Entity.builder().id("p1").type(EntityType.PERSON).source(crm)
                .attribute(EntityAttribute.full("email", "ann@x.org", "crm", 0.9, Instant.ofEpochMilli(1000))).build();
        ContextSnapshot snapshot = ContextSnapshot.builder().agentId("a1").trigger(SnapshotTrigger.CONVERSATION_START)
                .belief(new Belief("Ann is a customer", 0.8, null))
                .desire(new Desire("Keep Ann", Priority.HIGH, null))
                .intention(new Intention("Offer discount", "email"))
                .entity(ann).variable("step", 2).conversationId("c1").messageCount(4).build();
        store.save(snapshot);

        ContextSnapshot loaded = store.findById(snapshot.getSnapshotId()).orElseThrow();
        assertEquals(SnapshotTrigger.CONVERSATION_START, loaded.getTrigger());
        assertEquals(snapshot.getBeliefs(), loaded.getBeliefs());
        assertEquals(snapshot.getDesires(), loaded.getDesires());
        assertEquals(snapshot.getIntentions(), loaded.getIntentions());
        assertEquals(Map.of("step", 2), loaded.getVariables());
        assertEquals("c1", loaded.getConversationId());
        assertEquals(4, loaded.getMessageCount());
        Entity loadedAnn = loaded.getEntities().getFirst();
        assertEquals(EntityType.PERSON, loadedAnn.getType());
        // The entity's source set is restored with the same id, type, name and priority.
        assertEquals(Set.of(crm), loadedAnn.getSources());
        assertEquals(ann.getAttribute("email"), loadedAnn.getAttribute("email"));
        // Snapshots can also be looked up by conversation id.
        assertEquals(List.of(snapshot.getSnapshotId()),
                store.findByConversation("c1").stream().map(ContextSnapshot::getSnapshotId).toList());

        // Deleting returns true once, clears the agent index as well, and returns false for an id
        // that is already gone.
        assertTrue(store.delete(snapshot.getSnapshotId()));
        assertTrue(store.findById(snapshot.getSnapshotId()).isEmpty());
        assertTrue(store.findByAgent("a1").isEmpty());
        assertFalse(store.delete(snapshot.getSnapshotId()));
    }

    @Test
    void diffShowsWhatChanged() {
        Belief rain = new Belief("It rains", 0.7, "sky");
        ContextSnapshot before = ContextSnapshot.builder().agentId("a").belief(rain).variable("step", 1)
                .variable("old", true).entity(Entity.builder().id("e1").build()).build();
        ContextSnapshot after = ContextSnapshot.builder().agentId("a").variable("step", 2).variable("mood", "ok")
                .intention(new Intention("Take umbrella", null)).entity(Entity.builder().id("e2").build()).build();

        // The diff reads from before to after: whatever is only in before counts as removed, and
        // whatever is only in after counts as added.
        SnapshotDiff diff = before.diff(after);
        assertEquals(List.of(rain), diff.removedBeliefs());
        assertEquals(1, diff.addedIntentions().size());
        assertEquals(Set.of("e2"), diff.addedEntityIds());
        assertEquals(Set.of("e1"), diff.removedEntityIds());
        assertEquals(Map.of("mood", "ok"), diff.addedVariables());
        assertEquals(Set.of("old"), diff.removedVariables());
        // A variable present in both snapshots with different values is listed as its old value
        // followed by its new value.
        assertEquals(Map.of("step", List.of(1, 2)), diff.changedVariables());
        // Diffing a snapshot with itself yields an empty diff.
        assertTrue(after.diff(after).isEmpty());
    }
}
