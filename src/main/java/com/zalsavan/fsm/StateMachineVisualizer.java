/*
 * Renders a StateMachine as a Mermaid state diagram, a Graphviz DOT digraph or a plain text
 * listing, each built in one StringBuilder and returned as a string. The Mermaid and DOT renderers
 * first scan the states to find the initial and terminal ones. They then write one line per
 * transition in the order getTransitions returns them, with labels from the buildTransitionLabel
 * overload that matches the options type. State names pass through sanitize helpers so they can
 * serve as diagram identifiers. All methods are static, and nothing is kept between calls.
 */
package com.zalsavan.fsm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Visualizes a state machine in various formats.
 *
 * <p>Supported formats:</p>
 * <ul>
 *   <li>Mermaid (docs/diagrams)</li>
 *   <li>DOT (Graphviz)</li>
 *   <li>Text (ASCII)</li>
 * </ul>
 */
public final class StateMachineVisualizer {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private StateMachineVisualizer() {
    }

    /**
     * Generates a Mermaid diagram.
     */
    public static String toMermaid(StateMachine stateMachine) {
        // Uses a fresh options object in which every flag is true.
        return toMermaid(stateMachine, MermaidOptions.defaults());
    }

    /**
     * Generates a Mermaid diagram with options.
     */
    public static String toMermaid(StateMachine stateMachine, MermaidOptions options) {
        StringBuilder sb = new StringBuilder();

        // The diagram-type header has to be the first line for Mermaid to parse the rest.
        sb.append("stateDiagram-v2\n");

        // Add title if enabled
        if (options.includeTitle && stateMachine.getName() != null) {
            // The name is written after %%, which Mermaid treats as a comment, so it is kept in
            // the source but not drawn; it is skipped when the name is null.
            sb.append("    %% ").append(stateMachine.getName()).append("\n");
        }

        // Find initial and terminal states
        Set<String> terminalStates = new HashSet<>();
        // If more than one state reports isInitial, the last one in the map's iteration order
        // wins, and only one start arrow is drawn.
        String initialStateName = null;

        for (State state : stateMachine.getStates().values()) {
            if (state.isInitial()) {
                initialStateName = state.getName();
            }
            if (state.isTerminal()) {
                terminalStates.add(state.getName());
            }
        }

        // Add initial state arrow
        if (initialStateName != null) {
            // [*] is Mermaid's pseudo-state, and it is used both as the start point here and as
            // the end point for terminal states below.
            sb.append("    [*] --> ").append(sanitizeMermaidId(initialStateName)).append("\n");
        }

        // Add state descriptions if enabled
        if (options.includeStateDescriptions) {
            for (State state : stateMachine.getStates().values()) {
                String id = sanitizeMermaidId(state.getName());
                // Only states with a timeout get a description line, so with no timeouts this
                // option adds nothing; for example, a 5000 ms timeout gives "Id : timeout=5000ms".
                if (state.hasTimeout()) {
                    sb.append("    ").append(id).append(" : timeout=").append(state.getTimeoutMs()).append("ms\n");
                }
            }
        }

        // Add transitions
        Map<String, List<Transition>> transitionsBySourceTarget = stateMachine.getTransitions().stream()
            .collect(Collectors.groupingBy(t ->
                t.getSource().getName() + "->" + t.getTarget().getName()
            ));

        // Each transition gets its own arrow, so two transitions between the same pair of states
        // give two parallel arrows.
        for (Transition transition : stateMachine.getTransitions()) {
            String sourceId = sanitizeMermaidId(transition.getSource().getName());
            String targetId = sanitizeMermaidId(transition.getTarget().getName());

            sb.append("    ").append(sourceId).append(" --> ").append(targetId);

            // Add label if there are events or guards
            String label = buildTransitionLabel(transition, options);
            // The label is empty when there is no event, auto transitions are hidden and no guard
            // marker applies; the " : " suffix is then left off.
            if (!label.isEmpty()) {
                sb.append(" : ").append(label);
            }

            sb.append("\n");
        }

        // Connect terminal states to final
        for (String terminalName : terminalStates) {
            // terminalStates is a HashSet, so these end arrows come out in hash order, not in
            // state-map order.
            sb.append("    ").append(sanitizeMermaidId(terminalName)).append(" --> [*]\n");
        }

        // Highlight current state if enabled
        if (options.highlightCurrentState && stateMachine.getCurrentState() != null) {
            String currentId = sanitizeMermaidId(stateMachine.getCurrentState().getName());
            // classDef defines the style and the following class line applies it to the current
            // state's sanitized id.
            sb.append("    classDef currentState fill:#f9f,stroke:#333,stroke-width:2px\n");
            sb.append("    class ").append(currentId).append(" currentState\n");
        }

        return sb.toString();
    }

    /**
     * Generates a DOT diagram (Graphviz).
     */
    public static String toDot(StateMachine stateMachine) {
        // The defaults are left-to-right layout, ellipse nodes, Arial and light green
        // highlighting, with all flags on.
        return toDot(stateMachine, DotOptions.defaults());
    }

    /**
     * Generates a DOT diagram with options.
     */
    public static String toDot(StateMachine stateMachine, DotOptions options) {
        StringBuilder sb = new StringBuilder();

        // The graph name goes through sanitizeDotId, so a null machine name becomes "unnamed".
        sb.append("digraph ").append(sanitizeDotId(stateMachine.getName())).append(" {\n");
        sb.append("    rankdir=").append(options.direction).append(";\n");
        // The shape is written unquoted and the font name inside quotes, both as given in the
        // options.
        sb.append("    node [shape=").append(options.nodeShape).append(", fontname=\"").append(options.fontName).append("\"];\n");
        sb.append("    edge [fontname=\"").append(options.fontName).append("\"];\n");
        sb.append("\n");

        // Find initial and terminal states
        State initialState = null;
        Set<String> terminalStates = new HashSet<>();

        for (State state : stateMachine.getStates().values()) {
            if (state.isInitial()) {
                initialState = state;
            }
            if (state.isTerminal()) {
                terminalStates.add(state.getName());
            }
        }

        // Add initial state marker
        if (initialState != null) {
            // A small point-shaped node named __start__ marks the entry, and an edge runs from it
            // to the initial state.
            sb.append("    __start__ [shape=point, width=0.2];\n");
            sb.append("    __start__ -> ").append(sanitizeDotId(initialState.getName())).append(";\n\n");
        }

        // Add state nodes
        for (State state : stateMachine.getStates().values()) {
            String id = sanitizeDotId(state.getName());
            // The node id is sanitized, but the label keeps the original name, escaped, so
            // punctuation still shows in the rendered graph.
            sb.append("    ").append(id).append(" [label=\"").append(escapeDotString(state.getName())).append("\"");

            // Style values are collected and then joined with commas; at present only "filled" can
            // be added.
            List<String> styles = new ArrayList<>();

            if (state.isTerminal()) {
                // A double circle marks terminal states and overrides the default node shape for
                // that node.
                sb.append(", shape=doublecircle");
            }

            // Highlight current state
            if (options.highlightCurrentState &&
                stateMachine.getCurrentState() != null &&
                stateMachine.getCurrentState().getName().equals(state.getName())) {
                styles.add("filled");
                // Graphviz applies fillcolor only when style includes filled, which is why both
                // are set together.
                sb.append(", fillcolor=\"").append(options.currentStateColor).append("\"");
            }

            if (!styles.isEmpty()) {
                sb.append(", style=\"").append(String.join(",", styles)).append("\"");
            }

            sb.append("];\n");
        }

        sb.append("\n");

        // Add transitions
        for (Transition transition : stateMachine.getTransitions()) {
            String sourceId = sanitizeDotId(transition.getSource().getName());
            String targetId = sanitizeDotId(transition.getTarget().getName());

            sb.append("    ").append(sourceId).append(" -> ").append(targetId);

            // The DotOptions overload joins label parts with a newline, and escapeDotString turns
            // it into \n so Graphviz draws the label on two lines.
            String label = buildTransitionLabel(transition, options);
            if (!label.isEmpty()) {
                sb.append(" [label=\"").append(escapeDotString(label)).append("\"]");
            }

            sb.append(";\n");
        }

        sb.append("}\n");

        return sb.toString();
    }

    /**
     * Generates a simple text representation.
     */
    public static String toText(StateMachine stateMachine) {
        StringBuilder sb = new StringBuilder();

        // There are no options for text output; a null name prints as "null".
        sb.append("State Machine: ").append(stateMachine.getName()).append("\n");
        sb.append("Status: ").append(stateMachine.getStatus()).append("\n");

        if (stateMachine.getCurrentState() != null) {
            sb.append("Current State: ").append(stateMachine.getCurrentState().getName()).append("\n");
        }

        sb.append("Transitions: ").append(stateMachine.getTransitionCount()).append("\n");
        sb.append("\nStates:\n");

        for (State state : stateMachine.getStates().values()) {
            sb.append("  - ").append(state.getName());

            if (state.isInitial()) {
                sb.append(" [initial]");
            }
            if (state.isTerminal()) {
                sb.append(" [terminal]");
            }
            if (state.hasTimeout()) {
                sb.append(" [timeout=" + state.getTimeoutMs() + "ms]");
            }

            sb.append("\n");
        }

        sb.append("\nTransitions:\n");

        for (Transition transition : stateMachine.getTransitions()) {
            sb.append("  - ").append(transition.getSource().getName())
                .append(" -> ").append(transition.getTarget().getName());

            if (transition.getEventName() != null) {
                sb.append(" on ").append(transition.getEventName());
            } else {
                // Automatic transitions are always tagged here, as text output has no option to
                // hide them.
                sb.append(" [auto]");
            }

            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * The event name is used if present, otherwise "[auto]" when enabled. "[guarded]" is added
     * when the guard is not the very object returned by Guard.always(), since the check is by
     * reference. The parts are joined with spaces, so event "pay" with a custom guard gives "pay
     * [guarded]".
     */
    private static String buildTransitionLabel(Transition transition, MermaidOptions options) {
        List<String> parts = new ArrayList<>();

        if (transition.getEventName() != null) {
            parts.add(transition.getEventName());
        } else if (options.showAutoTransitions) {
            parts.add("[auto]");
        }

        if (options.showGuards && transition.getGuard() != Guard.always()) {
            parts.add("[guarded]");
        }

        return String.join(" ", parts);
    }

    /**
     * Same selection as the Mermaid overload, but joined by a newline, so "pay" with a custom
     * guard gives "pay", a line break, then "[guarded]".
     */
    private static String buildTransitionLabel(Transition transition, DotOptions options) {
        List<String> parts = new ArrayList<>();

        if (transition.getEventName() != null) {
            parts.add(transition.getEventName());
        } else if (options.showAutoTransitions) {
            parts.add("[auto]");
        }

        if (options.showGuards && transition.getGuard() != Guard.always()) {
            parts.add("[guarded]");
        }

        return String.join("\n", parts);
    }

    private static String sanitizeMermaidId(String name) {
        // Every character outside letters, digits and underscore becomes an underscore, so
        // "order-placed" and "order.placed" both map to "order_placed".
        return name.replaceAll("[^a-zA-Z0-9_]", "_");
    }

    private static String sanitizeDotId(String name) {
        if (name == null) return "unnamed";
        String sanitized = name.replaceAll("[^a-zA-Z0-9_]", "_");
        // DOT identifiers without quotes may not begin with a digit, so "2fa" becomes "_2fa".
        if (sanitized.length() > 0 && Character.isDigit(sanitized.charAt(0))) {
            sanitized = "_" + sanitized;
        }
        return sanitized;
    }

    private static String escapeDotString(String s) {
        // Backslashes must be doubled before quotes are escaped. In the other order, the backslash
        // added for each quote would be doubled too: a"b must become a\"b, not a\\"b.
        // Line breaks become the DOT escape \n after the backslashes are doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    /**
     * Options for Mermaid format.
     */
    public static class MermaidOptions {
        /**
         * These fields are package-private and read directly by the renderers; each one starts as
         * true.
         */
        boolean includeTitle = true;
        boolean includeStateDescriptions = true;
        boolean showGuards = true;
        boolean showAutoTransitions = true;
        boolean highlightCurrentState = true;

        /**
         * Each call returns a new instance, so chained setters on it do not affect other callers.
         */
        public static MermaidOptions defaults() {
            return new MermaidOptions();
        }

        /**
         * Setters return this so calls can be chained, as in
         * MermaidOptions.defaults().showGuards(false).
         */
        public MermaidOptions includeTitle(boolean include) {
            this.includeTitle = include;
            return this;
        }

        public MermaidOptions includeStateDescriptions(boolean include) {
            this.includeStateDescriptions = include;
            return this;
        }

        public MermaidOptions showGuards(boolean show) {
            this.showGuards = show;
            return this;
        }

        public MermaidOptions showAutoTransitions(boolean show) {
            this.showAutoTransitions = show;
            return this;
        }

        public MermaidOptions highlightCurrentState(boolean highlight) {
            this.highlightCurrentState = highlight;
            return this;
        }
    }

    /**
     * Options for DOT format.
     */
    public static class DotOptions {
        String direction = "LR"; // LR, RL, TB, BT
        String nodeShape = "ellipse";
        String fontName = "Arial";
        boolean showGuards = true;
        boolean showAutoTransitions = true;
        boolean highlightCurrentState = true;
        /**
         * The color is written inside quotes as the fillcolor of the current state's node.
         */
        String currentStateColor = "#90EE90";

        public static DotOptions defaults() {
            return new DotOptions();
        }

        public DotOptions direction(String dir) {
            this.direction = dir;
            return this;
        }

        public DotOptions nodeShape(String shape) {
            this.nodeShape = shape;
            return this;
        }

        public DotOptions fontName(String font) {
            this.fontName = font;
            return this;
        }

        public DotOptions showGuards(boolean show) {
            this.showGuards = show;
            return this;
        }

        public DotOptions showAutoTransitions(boolean show) {
            this.showAutoTransitions = show;
            return this;
        }

        public DotOptions highlightCurrentState(boolean highlight) {
            this.highlightCurrentState = highlight;
            return this;
        }

        public DotOptions currentStateColor(String color) {
            this.currentStateColor = color;
            return this;
        }
    }
}
