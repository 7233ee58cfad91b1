/*
 * Tests the automatic team builder against a scripted LLM. Planning turns a task into a named team
 * with generated prompts and a formation. Building wires agents to POJO and dynamic tools under an
 * authority scope and a liability sink. Building without that wiring is refused. The topology
 * selector derives a formation from leads and dependencies.
 */
package com.zalsavan.autoteam;

import com.zalsavan.accountability.LiabilitySink;
import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.Tool;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.stubs.ScriptedLLMClient;
import com.zalsavan.tools.method.DynamicToolMethod;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoTeamBuilderTest {

    static class Inventory {
        @Tool(description = "Count items in stock")
        String stock(String item) {
            return item + ": 12";
        }

        @Tool(name = "wipe", description = "Delete all stock")
        String wipeAll() {
            return "wiped";
        }
    }

    /**
     * The architect's reply is wrapped in a json code fence. It has two agents, with the clerk
     * naming the tools stock, wipe and price, and the writer depending on the clerk. Its suggested
     * formation is PARALLEL.
     */
    private static final String TEAM = """
            ```json
            {"teamName": "Shop Team", "reasoning": "two roles", "suggestedFormation": "PARALLEL",
             "agents": [
               {"id": "clerk", "role": "Clerk", "capabilities": ["stock"], "toolNames": ["stock", "wipe", "price"]},
               {"id": "writer", "role": "Writer", "capabilities": ["copy"], "toolNames": []}
             ],
             "dependencies": {"writer": ["clerk"]}}
            ```""";

    private static final String PROMPTS = """
            {"agents": [{"id": "clerk", "systemPrompt": "You are the stock clerk."},
                        {"id": "writer", "systemPrompt": "You write product copy."}]}""";

    /**
     * Each rule maps a request pattern to a canned reply. The clerk's replies form a ReAct chain:
     * stock on apples gives the observation 'apples: 12', then wipe gives 'Not permitted', then
     * price gives 'apples: 3 EUR', which leads to the final answer.
     */
    private final ScriptedLLMClient llm = new ScriptedLLMClient()
            .on("You are a team architect", TEAM)
            .on("You are a prompt engineer", PROMPTS)
            .on("Observation: apples: 3 EUR", "Thought: done\nFinal Answer: 12 apples at 3 EUR, wipe refused")
            .on("Observation: Not permitted", "Thought: price it\nAction: price\nAction Input: apples")
            .on("Observation: apples: 12", "Thought: clean up\nAction: wipe\nAction Input: all")
            .on("stock clerk", "Thought: check stock\nAction: stock\nAction Input: apples")
            .on("You write product copy", "Fresh apples!");

    @Test
    void plansATeamWithGeneratedPromptsAndAFormation() {
        TeamPlan plan = AutoTeamBuilder.create().llm(llm).toolPojos(new Inventory()).plan("Run the shop");

        assertEquals("Shop Team", plan.teamName());
        assertEquals(List.of("You are the stock clerk.", "You write product copy."),
                plan.agents().stream().map(GeneratedAgentConfig::systemPrompt).toList());
        // The plan reports SEQUENTIAL even though the architect suggested PARALLEL, which fits the
        // single writer-on-clerk dependency chain.
        assertEquals("SEQUENTIAL", plan.suggestedFormation());
        // The first recorded request goes to the architect, and its prompt lists the POJO tool
        // names as bullet lines.
        assertTrue(llm.requests().getFirst().message().contains("- stock"));
    }

    @Test
    void builtAgentsChatUnderTheirPromptAndRunPermittedTools() {
        List<String> recorded = new ArrayList<>();
        // The sink records each tool call that actually ran, as the principal id, the tool, the
        // input and the output.
        LiabilitySink sink = (principal, tool, input, output) -> recorded.add(principal.id() + " " + tool + "(" + input + ")=" + output);
        // The scope denies only wipe. That lets stock and the dynamic price tool run, while wipe
        // is refused and never reaches the sink.
        AutoTeamBuilder.Result result = AutoTeamBuilder.create().llm(llm)
                .toolPojos(new Inventory())
                .dynamicTool(new DynamicToolMethod("price", "Price of an item", item -> item + ": 3 EUR"))
                .principalProvider(descriptor -> new AgentPrincipal(descriptor.agentClass()))
                .authorityScope((principal, tool) -> !tool.equals("wipe"))
                .liabilitySink(sink)
                .build("Run the shop");

        assertEquals(2, result.group().members().size());
        // Agents come back in plan order: index 0 is the clerk and index 1 is the writer.
        Agent writer = result.agents().get(1);
        assertEquals("Fresh apples!", writer.chat("Describe apples"));
        // The writer has no tools, and its system prompt is exactly the generated one.
        assertEquals("You write product copy.", llm.requests().getLast().systemPrompt());

        Agent clerk = result.agents().getFirst();
        assertEquals("12 apples at 3 EUR, wipe refused", clerk.chat("How many apples, and what price?"));
        // Only a prefix is checked for the clerk, so more text may follow its generated prompt.
        assertTrue(llm.requests().getLast().systemPrompt().startsWith("You are the stock clerk."));
        // The expected id ends with the role name Clerk because the principal provider builds it
        // from descriptor.agentClass().
        String principal = "com.zalsavan.autoteam.GeneratedAgent.Clerk";
        // Exactly two entries are expected, stock and then price; the refused wipe call is absent.
        assertEquals(List.of(principal + " stock(apples)=apples: 12", principal + " price(apples)=apples: 3 EUR"), recorded);
    }

    @Test
    void buildRefusesMissingAccountabilityWiring() {
        IllegalStateException missing = assertThrows(IllegalStateException.class,
                () -> AutoTeamBuilder.create().llm(llm).principalProvider(d -> new AgentPrincipal("x")).build("Run the shop"));
        // A principal provider without an authority scope fails, and the message names the gap as
        // authorityScope=missing. Planning with no llm set fails too.
        assertTrue(missing.getMessage().contains("authorityScope=missing"));
        assertThrows(IllegalStateException.class, () -> AutoTeamBuilder.create().plan("x"));
    }

    @Test
    void topologyFollowsLeadsAndDependencies() {
        GeneratedAgentConfig a = new GeneratedAgentConfig("a", "A", null, null, null, null);
        GeneratedAgentConfig b = new GeneratedAgentConfig("b", "B", null, null, null, null);
        GeneratedAgentConfig c = new GeneratedAgentConfig("c", "C", null, null, null, null);
        // The sixth argument carries metadata; only this agent is flagged isLead, and every other
        // field stays null.
        GeneratedAgentConfig lead = new GeneratedAgentConfig("lead", "Lead", null, null, null, Map.of("isLead", true));

        // One agent or independent agents give PARALLEL. A lead, with or without a dependency on
        // it, gives HIERARCHICAL. The chain c on b on a gives SEQUENTIAL, while c depending on
        // both a and b gives HIERARCHICAL.
        assertEquals("PARALLEL", TopologySelector.select(plan(List.of(a), Map.of())));
        assertEquals("PARALLEL", TopologySelector.select(plan(List.of(a, b), Map.of())));
        assertEquals("HIERARCHICAL", TopologySelector.select(plan(List.of(lead, a), Map.of("a", List.of("lead")))));
        assertEquals("HIERARCHICAL", TopologySelector.select(plan(List.of(lead, a), Map.of())));
        assertEquals("SEQUENTIAL", TopologySelector.select(plan(List.of(a, b, c),
                Map.of("b", List.of("a"), "c", List.of("b")))));
        assertEquals("HIERARCHICAL", TopologySelector.select(plan(List.of(a, b, c),
                Map.of("c", List.of("a", "b"), "b", List.of("a")))));
    }

    /**
     * Every helper plan suggests PARALLEL, so the other results show that the selector does not
     * echo the suggestion.
     */
    private static TeamPlan plan(List<GeneratedAgentConfig> agents, Map<String, List<String>> dependencies) {
        return new TeamPlan("task", "team", "", agents, "PARALLEL", dependencies);
    }
}
