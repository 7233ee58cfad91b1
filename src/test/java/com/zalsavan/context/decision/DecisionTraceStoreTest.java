/*
 * Checks that both decision trace stores, the in-memory one and the one backed by a checkpointer,
 * answer the same queries. These cover lookup by id, agent, action, outcome and conversation,
 * similarity, counts, statistics and age-based deletion. Re-saving a trace under a new outcome
 * must leave no stale index entry. A trace filled in every part must survive a checkpointer round
 * trip and then be deletable by id.
 */
package com.zalsavan.context.decision;

import com.zalsavan.context.decision.impl.CheckpointerDecisionTraceStore;
import com.zalsavan.context.decision.impl.InMemoryDecisionTraceStore;
import com.zalsavan.models.agent.Belief;
import com.zalsavan.stubs.InMemoryCheckpointer;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DecisionTraceStoreTest {

    /**
     * Each call gets a fresh store; the checkpointer variant sits on its own empty in-memory
     * checkpointer.
     */
    private static DecisionTraceStore store(String kind) {
        return kind.equals("memory") ? new InMemoryDecisionTraceStore()
                : new CheckpointerDecisionTraceStore(new InMemoryCheckpointer());
    }

    /**
     * Builds a minimal trace with a user-request trigger and only an outcome status; the
     * conversation may be null.
     */
    private static DecisionTrace trace(String agent, String action, DecisionOutcome.OutcomeStatus status, String conversation) {
        return DecisionTrace.builder().agentId(agent).action(action).conversationId(conversation)
                .trigger(DecisionTrigger.userRequest("do " + action, "user"))
                .outcome(DecisionOutcome.builder().status(status).build()).build();
    }

    /**
     * Runs once per store kind, so both implementations must give identical counts.
     */
    @ParameterizedTest
    @ValueSource(strings = {"memory", "checkpointer"})
    void savesFindsCountsAndCleansUp(String kind) {
        DecisionTraceStore store = store(kind);
        DecisionTrace refund = trace("a1", "REFUND", DecisionOutcome.OutcomeStatus.SUCCESS, "c1");
        DecisionTrace refundAgain = trace("a1", "REFUND", DecisionOutcome.OutcomeStatus.SUCCESS, null);
        DecisionTrace escalate = trace("a1", "ESCALATE", DecisionOutcome.OutcomeStatus.FAILED, "c1");
        DecisionTrace other = trace("a2", "REFUND", DecisionOutcome.OutcomeStatus.SUCCESS, null);
        // The fixture has three traces by a1 and one by a2. Three are REFUND and one is ESCALATE;
        // three succeeded and only escalate failed. Only refund and escalate belong to
        // conversation c1.
        List.of(refund, refundAgain, escalate, other).forEach(store::save);

        assertEquals("REFUND", store.findById(refund.getTraceId()).orElseThrow().getAction().orElseThrow());
        assertEquals(3, store.findByAgent("a1").size());
        // The limit caps the result at 2 of a1's 3 traces.
        assertEquals(2, store.findRecentByAgent("a1", 2).size());
        assertEquals(3, store.findByAction("REFUND").size());
        assertEquals(List.of(escalate.getTraceId()), ids(store.findByOutcome(DecisionOutcome.OutcomeStatus.FAILED)));
        // Order is not fixed here, so the ids are compared as a set.
        assertEquals(Set.of(refund.getTraceId(), escalate.getTraceId()), Set.copyOf(ids(store.findByConversation("c1"))));
        // At threshold 1.0 only refundAgain matches. It has the same agent, action and outcome as
        // refund, while refund itself, escalate (another action) and other (another agent) are
        // excluded.
        assertEquals(List.of(refundAgain.getTraceId()), ids(store.findSimilar(refund, 1.0)));
        assertEquals(3, store.countByAgent("a1"));

        DecisionTraceStore.DecisionTraceStatistics stats = store.getStatistics();
        // The statistics cover every stored trace: 4 in total from 2 agents, with REFUND counted 3
        // times.
        assertEquals(4, stats.totalTraces());
        assertEquals(2, stats.uniqueAgents());
        assertEquals(3, stats.successfulCount());
        assertEquals(1, stats.failedCount());
        assertEquals(3, stats.byAction().get("REFUND"));

        Instant later = Instant.now().plus(Duration.ofMinutes(1));
        // A cutoff one minute in the future is newer than every trace, so all 4 go. A second call
        // finds nothing and returns 0.
        assertEquals(4, store.deleteOlderThan(later));
        assertEquals(0, store.deleteOlderThan(later));
        assertTrue(store.findById(refund.getTraceId()).isEmpty());
        assertEquals(0, store.countByAgent("a1"));
        assertTrue(store.findByAgent("a1").isEmpty());
        // After everything is deleted, the agent, id and count indexes are empty and oldest is
        // null.
        assertNull(store.getStatistics().oldest());
    }

    @ParameterizedTest
    @ValueSource(strings = {"memory", "checkpointer"})
    void aTraceSavedAgainIsFoundOnlyUnderItsNewOutcome(String kind) {
        DecisionTraceStore store = store(kind);
        DecisionTrace pending = trace("a1", "REFUND", DecisionOutcome.OutcomeStatus.PENDING, null);
        store.save(pending);
        // Saving a new trace with the same traceId replaces the pending one. It must then be found
        // only under SUCCESS, and be counted once.
        store.save(DecisionTrace.builder().traceId(pending.getTraceId()).agentId("a1").action("REFUND")
                .outcome(DecisionOutcome.success().build()).build());

        assertTrue(store.findByOutcome(DecisionOutcome.OutcomeStatus.PENDING).isEmpty());
        assertEquals(List.of(pending.getTraceId()), ids(store.findByOutcome(DecisionOutcome.OutcomeStatus.SUCCESS)));
        assertEquals(1, store.getStatistics().successfulCount());
    }

    /**
     * Saves a trace with every part filled in, reloads it through the checkpointer store and
     * compares each part. Where the types have no simple literal form, the reloaded value is
     * compared with the original's.
     */
    @Test
    void checkpointerStoreRoundTripsEveryPersistedField() {
        DecisionTraceStore store = store("checkpointer");
        DecisionTrace trace = DecisionTrace.builder().agentId("a1").action("APPROVE").parentTraceId("p0")
                .conversationId("c9").tag("loan").tag("vip").metadata(Map.of("channel", "web"))
                .trigger(DecisionTrigger.beliefChange("rates fell", "added"))
                .input(DecisionInput.builder().query("Approve?").belief(new Belief("Income is stable", 0.9, "bank"))
                        .data("amount", 500).build())
                .policy(DecisionPolicy.builder().rule(new DecisionPolicy.PolicyRule("r1", "Max 1000", "limits", 5, true))
                        .constraint("Requires ID").build())
                .reasoning(DecisionReasoning.builder().step("Checked income", "analysis").alternative("Reject", "low risk")
                        .assumption("ID is valid").uncertainty("Future rates").summary("Safe").confidence(0.8).build())
                .outcome(DecisionOutcome.partial().result("approved 400").error("CAP", "capped")
                        .effects(List.of("loan opened")).metrics(Map.of("score", 7))
                        .executionTime(Duration.ofMillis(120)).feedback("fine").build())
                .build();
        store.save(trace);

        DecisionTrace loaded = store.findById(trace.getTraceId()).orElseThrow();
        assertEquals(Set.of("loan", "vip"), loaded.getTags());
        assertEquals(Map.of("channel", "web"), loaded.getMetadata());
        assertEquals("p0", loaded.getParentTraceId().orElseThrow());
        assertEquals("c9", loaded.getConversationId().orElseThrow());
        DecisionTrigger trigger = loaded.getTrigger().orElseThrow();
        assertEquals(DecisionTrigger.TriggerType.BELIEF_CHANGE, trigger.type());
        assertEquals(trace.getTrigger().orElseThrow().context(), trigger.context());
        DecisionInput input = loaded.getInput().orElseThrow();
        assertEquals("Approve?", input.getQuery());
        assertEquals(List.of(new Belief("Income is stable", 0.9, "bank")), input.getRelevantBeliefs());
        assertEquals(Map.of("amount", 500), input.getContextData());
        DecisionPolicy policy = loaded.getPolicy().orElseThrow();
        assertEquals(trace.getPolicy().orElseThrow().getRules(), policy.getRules());
        assertEquals(List.of("Requires ID"), policy.getConstraints());
        DecisionReasoning reasoning = loaded.getReasoning().orElseThrow();
        assertEquals("analysis", reasoning.getSteps().getFirst().type());
        assertEquals(trace.getReasoning().orElseThrow().getConsideredAlternatives(), reasoning.getConsideredAlternatives());
        assertEquals(List.of("ID is valid"), reasoning.getAssumptions());
        assertEquals(List.of("Future rates"), reasoning.getUncertainties());
        assertEquals("Safe", reasoning.getSummary());
        assertEquals(0.8, reasoning.getConfidence());
        DecisionOutcome outcome = loaded.getOutcome().orElseThrow();
        assertEquals(DecisionOutcome.OutcomeStatus.PARTIAL, outcome.getStatus());
        assertEquals("approved 400", outcome.getResult());
        assertEquals(trace.getOutcome().orElseThrow().getError(), outcome.getError());
        assertEquals(List.of("loan opened"), outcome.getEffects());
        assertEquals(Map.of("score", 7), outcome.getMetrics());
        assertEquals(Duration.ofMillis(120), outcome.getExecutionTime().orElseThrow());
        assertEquals("fine", outcome.getFeedback().orElseThrow());
        assertFalse(loaded.explainWhy().isBlank());
        // The rejected alternative appears in the explanation as 'Rejected: ' followed by the
        // option and its reason.
        assertTrue(loaded.explainWhy().contains("Rejected: Reject - low risk"));

        // delete is specific to the checkpointer store, hence the cast. It returns true for an
        // existing id and also clears the agent index.
        assertTrue(((CheckpointerDecisionTraceStore) store).delete(trace.getTraceId()));
        assertTrue(store.findByAgent("a1").isEmpty());
    }

    private static List<String> ids(List<DecisionTrace> traces) {
        return traces.stream().map(DecisionTrace::getTraceId).toList();
    }
}
