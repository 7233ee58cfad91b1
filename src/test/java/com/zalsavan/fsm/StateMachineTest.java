/*
 * Drives a small finite state machine from idle through working to done. The tests check that
 * events fire transitions only when the guard passes, that entry hooks and transition actions
 * write into the shared context, and that listeners see each transition and the completion.
 * Further tests cover declared state order, rejection of a second initial state, the transition
 * limit that fails the machine, and the Mermaid, DOT and text diagrams.
 */
package com.zalsavan.fsm;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StateMachineTest {

    private final State idle = State.initial("idle");
    /**
     * The entry hook marks the context, which shows the state was entered through a transition.
     */
    private final State working = State.builder("working")
            .onEntry(ctx -> ctx.put("entered", true)).build();
    private final State done = State.terminal("done");

    private StateMachine machine() {
        return StateMachine.builder("job")
                .initialState(idle)
                .state(working)
                .state(done)
                .transition(Transition.from(idle).to(working).on("start")
                        .action((ctx, from, to) -> ctx.put("started", true)))
                .transition(Transition.from(working).to(done).on("finish").when(Guard.greaterThan("progress", 99)))
                .build();
    }

    @Test
    void firesEventsThroughGuardsActionsAndListeners() {
        StateMachine machine = machine();
        List<String> seen = new ArrayList<>();
        machine.addListener(new StateMachineListener() {
            @Override
            public void onTransition(StateMachine sm, State from, State to, Event event) {
                seen.add(from.getName() + "->" + to.getName());
            }

            @Override
            public void onCompleted(StateMachine sm) {
                seen.add("completed");
            }
        });
        StateMachineContext context = new StateMachineContext();
        machine.start(context);

        // With no transition for finish from idle, fire returns false and the machine stays where
        // it is.
        assertFalse(machine.fire(Event.of("finish")));
        assertTrue(machine.fire(Event.of("start")));
        assertEquals(Boolean.TRUE, context.get("started"));
        assertTrue(context.has("entered"));
        // Progress is not set yet, so the guard blocks finish and fire reports false.
        assertFalse(machine.fire(Event.of("finish")));
        context.put("progress", 100);
        assertTrue(machine.fire(Event.of("finish")));

        // Reaching the terminal state completes the machine and triggers onCompleted after the
        // last transition.
        assertEquals(StateMachine.Status.COMPLETED, machine.getStatus());
        assertEquals(List.of("idle->working", "working->done", "completed"), seen);
        assertEquals(3, context.getHistory().size());
        // Any event fired after completion throws instead of returning false.
        assertThrows(StateMachineException.class, () -> machine.fire(Event.of("start")));
    }

    @Test
    void initialStateKeepsDeclaredOrder() {
        StateMachine machine = machine();
        // States keep the order in which the builder received them.
        assertEquals(List.of("idle", "working", "done"), List.copyOf(machine.getStates().keySet()));
        // The second initial state is rejected by the builder call itself, before build is ever
        // reached.
        assertThrows(IllegalStateException.class,
                () -> StateMachine.builder("x").state(State.initial("a")).state(State.initial("b")));
        // Naming idle both as the initial state and in the states call still registers it only
        // once.
        StateMachine named = StateMachine.builder("y").initialState(idle).states(idle, done).build();
        assertEquals(List.of("idle", "done"), List.copyOf(named.getStates().keySet()));
    }

    @Test
    void maxTransitionsFailsTheMachine() {
        State a = State.initial("a");
        State b = State.of("b");
        // With a limit of two, two go events succeed and the third fails the machine.
        StateMachine machine = StateMachine.builder("loop").states(a, b).maxTransitions(2)
                .transition(Transition.from(a).to(b).on("go"))
                .transition(Transition.from(b).to(a).on("go"))
                .build().start();
        machine.fire(Event.of("go"));
        machine.fire(Event.of("go"));

        assertThrows(StateMachineException.class, () -> machine.fire(Event.of("go")));
        assertEquals(StateMachine.Status.FAILED, machine.getStatus());
        // The context records the limit in its error message when the machine fails.
        assertEquals("Maximum transitions exceeded: 2", machine.getContext().getError());
    }

    @Test
    void diagramsShowStatesTransitionsAndTheCurrentState() {
        StateMachine machine = machine().start();
        machine.fire(Event.of("start"));

        String mermaid = StateMachineVisualizer.toMermaid(machine);
        assertTrue(mermaid.contains("[*] --> idle"));
        // A guarded transition gets a [guarded] suffix on its edge label, and the current state
        // gets a class of its own.
        assertTrue(mermaid.contains("working --> done : finish [guarded]"));
        assertTrue(mermaid.contains("classDef currentState"));
        assertTrue(mermaid.contains("class working currentState"));

        String dot = StateMachineVisualizer.toDot(machine);
        // In DOT the event and the guard note are separated by an escaped newline inside the
        // label.
        assertTrue(dot.contains("working -> done [label=\"finish\\n[guarded]\"]"), dot);

        String text = StateMachineVisualizer.toText(machine);
        assertTrue(text.contains("Current State: working"));
        // The text view lists the initial state before the terminal one.
        assertTrue(text.indexOf("idle [initial]") < text.indexOf("done [terminal]"));
    }
}
