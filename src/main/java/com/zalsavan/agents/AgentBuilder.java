/*
 * Collects an LLM client, an optional role, identity, authority scope, liability sink and tool
 * sources, then build() checks them and freezes them into a private record that implements Agent.
 * With no tools, chat sends the message straight to the LLM, with the role's goal as system
 * prompt. With tools, chat appends a tool list and answer format to that prompt and runs the
 * message through a ReAct executor whose action handler is runTool. runTool checks the authority
 * scope before each call, turns runtime failures into error text and reports each executed call to
 * the liability sink when one is set.
 */
package com.zalsavan.agents;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.accountability.LiabilitySink;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.reasoning.react.ReActExecutor;
import com.zalsavan.reasoning.react.ReActResult;
import com.zalsavan.roles.Role;
import com.zalsavan.tools.method.DynamicToolMethod;
import com.zalsavan.tools.method.ToolMethod;
import com.zalsavan.tools.method.ToolMethodRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds an {@link Agent} that answers with its LLM under its role's goal as system prompt, and
 * runs its tools through a ReAct loop. Each setter changes this builder and returns it.
 */
public final class AgentBuilder {

    private static final Logger log = LoggerFactory.getLogger(AgentBuilder.class);

    /**
     * formatted() fills the placeholder with one "- name: description" line per tool. The Thought,
     * Action, Action Input and Final Answer keywords are the reply format the model is asked to
     * follow inside the ReAct loop.
     */
    private static final String TOOL_INSTRUCTIONS = """
            You can use these tools:
            %s

            To use a tool, answer in this format:
            Thought: [your reasoning]
            Action: [tool name]
            Action Input: [input for the tool]

            When you have the answer, write:
            Final Answer: [your answer]
            """;

    private String id;
    private LLMClient llm;
    private Role role;
    private AgentPrincipal principal;
    private AuthorityScope authorityScope;
    private LiabilitySink liabilitySink;
    /**
     * These objects are only scanned for tool methods at build(), and the agent gets its own copy
     * of the tool map, so pojos added later do not change an agent already built.
     */
    private final List<Object> toolPojos = new ArrayList<>();
    private final List<DynamicToolMethod> dynamicTools = new ArrayList<>();

    private AgentBuilder() {}

    public static AgentBuilder create() {
        return new AgentBuilder();
    }

    public AgentBuilder id(String id) {
        this.id = id;
        return this;
    }

    public AgentBuilder llm(LLMClient llm) {
        this.llm = llm;
        return this;
    }

    public AgentBuilder role(Role role) {
        this.role = role;
        return this;
    }

    public AgentBuilder principal(AgentPrincipal principal) {
        this.principal = principal;
        return this;
    }

    public AgentBuilder authorityScope(AuthorityScope authorityScope) {
        this.authorityScope = authorityScope;
        return this;
    }

    public AgentBuilder liabilitySink(LiabilitySink liabilitySink) {
        this.liabilitySink = liabilitySink;
        return this;
    }

    /** Adds every {@code @Tool} method of each object as a tool. */
    public AgentBuilder toolPojos(Object... pojos) {
        // List.of throws NullPointerException on a null element, so a null pojo fails here rather
        // than at build.
        toolPojos.addAll(List.of(pojos));
        return this;
    }

    public AgentBuilder dynamicTool(DynamicToolMethod dynamicTool) {
        dynamicTools.add(Objects.requireNonNull(dynamicTool, "dynamicTool"));
        return this;
    }

    /**
     * @throws IllegalStateException without an LLM, or with tools but no authority scope
     */
    public Agent build() {
        if (llm == null) {
            throw new IllegalStateException("An LLM client is required to build an agent");
        }
        // The map is keyed by tool name, so when two tools share a name, the one the registry
        // lists later replaces the earlier one.
        Map<String, ToolMethod> tools = new LinkedHashMap<>();
        new ToolMethodRegistry(toolPojos, dynamicTools).all().forEach(t -> tools.put(t.name(), t));
        // A scope is only demanded when tools exist, because runTool, the only place the scope is
        // consulted, is reached only through the tool path.
        if (!tools.isEmpty() && authorityScope == null) {
            throw new IllegalStateException("An agent with tools needs an authority scope");
        }
        // A missing role leaves the system prompt null. Map.copyOf gives the agent an immutable
        // snapshot, but its iteration order is unspecified, so tools may appear in the prompt in a
        // different order than they were registered.
        return new BuiltAgent(id, llm, role != null ? role.goal() : null, principal, authorityScope,
                liabilitySink, Map.copyOf(tools));
    }

    /**
     * The agent this builder makes.
     */
    private record BuiltAgent(String id, LLMClient llm, String systemPrompt, AgentPrincipal principal,
                              AuthorityScope authorityScope, LiabilitySink liabilitySink,
                              Map<String, ToolMethod> tools) implements Agent {

        @Override
        public String chat(String message) {
            // Without tools there is no loop: one LLM call, with the role's goal as system prompt
            // when present.
            if (tools.isEmpty()) {
                return llm.chat(message, Optional.ofNullable(systemPrompt), Optional.empty(), Optional.empty())
                        .getContent();
            }
            String toolList = tools.values().stream()
                    .map(t -> "- " + t.name() + ": " + t.description())
                    .collect(Collectors.joining("\n"));
            String instructions = TOOL_INSTRUCTIONS.formatted(toolList);
            ReActResult result = ReActExecutor.builder()
                    .llm(llm)
                    .actionHandler(this::runTool)
                    .systemPrompt(systemPrompt != null ? systemPrompt + "\n\n" + instructions : instructions)
                    .build()
                    .execute(message);
            // A run that ends without a final answer still returns text, e.g. "No final answer
            // reached after 5 steps", so chat keeps its non-null reply.
            return result.getFinalAnswer() != null
                    ? result.getFinalAnswer()
                    : "No final answer reached after " + result.getStepCount() + " steps";
        }

        private Optional<String> runTool(String toolName, String input) {
            ToolMethod tool = tools.get(toolName);
            // An unknown tool name yields an empty result rather than text, leaving it to the
            // executor to handle that case.
            if (tool == null) {
                return Optional.empty();
            }
            // A refusal goes back to the model as text instead of an exception, and it is not
            // passed to the liability sink, because no tool ran.
            if (!authorityScope.permits(principal, toolName)) {
                log.warn("Agent {} is not permitted to use tool {}", id, toolName);
                return Optional.of("Not permitted to use tool '" + toolName + "'.");
            }
            String output;
            try {
                output = tool.invoke(input);
            } catch (RuntimeException e) {
                // Only runtime exceptions are caught. The model then sees "Error: <message>", and
                // the sink records that same text as the output.
                output = "Error: " + e.getMessage();
            }
            // The sink is optional; when it is set, it receives every call that actually ran,
            // failures included.
            if (liabilitySink != null) {
                liabilitySink.record(principal, toolName, input, output);
            }
            return Optional.of(output);
        }
    }
}
