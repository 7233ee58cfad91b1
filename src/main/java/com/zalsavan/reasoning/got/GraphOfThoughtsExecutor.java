/*
 * Runs a round-based breadth-first search over a GoTNode graph for one problem string. In each
 * round, every frontier node may get LLM-generated children and a refined child, and the best new
 * nodes may be merged into one aggregate node. The BranchEvaluator scores every new node, and the
 * top branchingFactor of the round's new nodes form the next frontier. Rounds stop when the
 * frontier is empty, the node count reaches maxNodes or the timeout has passed. The highest-scored
 * node is then returned, and LLM or evaluator failures are logged or given defaults rather than
 * thrown.
 */
package com.zalsavan.reasoning.got;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.reasoning.BranchEvaluator;
import com.zalsavan.reasoning.LLMOutputParser;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图思维执行器。
 * <p>
 * Graph-of-Thoughts通过图结构扩展CoT/ToT：
 * 比树多了<b>合并(聚合)</b>和<b>精炼</b>操作。
 * <p>
 * 图思维操作：
 * <ul>
 *   <li><b>GENERATE</b>——生成新的思维分支（同ToT的expand）</li>
 *   <li><b>AGGREGATE</b>——合并多个分支为统一答案（树没有此操作）</li>
 *   <li><b>REFINE</b>——改进已有的思维节点</li>
 *   <li><b>SCORE</b>——为思维评分</li>
 * </ul>
 * <p>
 * 最终答案包含从所有相关分支聚合而来的信息。
 */
public final class GraphOfThoughtsExecutor {

    private static final Logger log = LoggerFactory.getLogger(GraphOfThoughtsExecutor.class);

    private static final String GENERATE_PROMPT = """
            Problem: %s
            Current reasoning: %s
            Generate %d different next reasoning steps. Number each step.
            """;

    private static final String AGGREGATE_PROMPT = """
            Problem: %s
            Merge these partial solutions into a unified answer:
            %s
            Provide a synthesized solution that combines the best elements.
            """;

    private static final String REFINE_PROMPT = """
            Problem: %s
            Current solution: %s
            Improve this solution. Fix any weaknesses and make it more comprehensive.
            """;

    private final LLMClient llm;
    private final BranchEvaluator evaluator;
    /**
     * Listing GENERATE, REFINE or AGGREGATE switches that step on. SCORE is never checked: every
     * new node is scored whether or not it is listed.
     */
    private final List<GoTOperation> operations;
    private final int maxNodes;
    private final int branchingFactor;
    private final Duration timeout;

    private GraphOfThoughtsExecutor(Builder builder) {
        this.llm = Objects.requireNonNull(builder.llm, "llm is required");
        this.evaluator = Objects.requireNonNull(builder.evaluator, "evaluator is required");
        // List.copyOf keeps a fixed copy, so later changes to the list given to the builder do not
        // reach the executor; it throws on a null list or a null element.
        this.operations = List.copyOf(builder.operations);
        this.maxNodes = builder.maxNodes;
        this.branchingFactor = builder.branchingFactor;
        this.timeout = builder.timeout;
    }

    /**
     * 通过图结构探索思维。Explore thoughts through graph structure.
     *
     * @param problem the problem to solve / 要解决的问题
     * @return exploration result with aggregated insight / 探索结果及聚合洞察
     */
    public GoTResult explore(String problem) {
        Objects.requireNonNull(problem, "problem is required");
        log.debug("Starting GoT exploration: {}", problem);

        Instant start = Instant.now();

        GoTNode root = GoTNode.root(problem);
        List<GoTNode> allNodes = new ArrayList<>();
        allNodes.add(root);
        // One counter serves all id prefixes, so numbers never repeat across kinds; a round might
        // create n1, n2 and n3, then r4 and m5.
        AtomicInteger nodeCounter = new AtomicInteger(1);
        int mergeCount = 0;

        // BFS expansion with aggregation
        List<GoTNode> frontier = new ArrayList<>();
        frontier.add(root);

        // The limits are checked only at the start of each round, so the LLM calls within a round
        // can run past the timeout. The timeout must be non-null because it is compared here.
        while (!frontier.isEmpty() && allNodes.size() < maxNodes
                && Duration.between(start, Instant.now()).compareTo(timeout) < 0) {
            List<GoTNode> nextFrontier = new ArrayList<>();

            for (GoTNode node : frontier) {
                // This check runs before each frontier node, but one node can still add several
                // children plus a refined node, so the final count can exceed maxNodes. With
                // maxNodes 20 and 19 nodes, three generated children bring it to 22.
                if (allNodes.size() >= maxNodes) break;

                // GENERATE: produce new thought branches
                if (operations.contains(GoTOperation.GENERATE)) {
                    // A failed call yields no thoughts. Each item the parser returns, however many
                    // there are, becomes a scored child that joins the next frontier.
                    List<String> thoughts = generateThoughts(problem, node);
                    for (String thought : thoughts) {
                        GoTNode child = node.addChild("n" + nodeCounter.getAndIncrement(), thought, GoTOperation.GENERATE);
                        scoreNode(child, problem);
                        allNodes.add(child);
                        nextFrontier.add(child);
                    }
                }

                // REFINE: improve high-scoring nodes
                if (operations.contains(GoTOperation.REFINE) && node.isEvaluated() && node.getScore() > 0.3) {
                    String refined = refineThought(problem, node.getThought());
                    if (refined != null) {
                        GoTNode refinedNode = node.addChild(
                                "r" + nodeCounter.getAndIncrement(), refined, GoTOperation.REFINE);
                        scoreNode(refinedNode, problem);
                        allNodes.add(refinedNode);
                        nextFrontier.add(refinedNode);
                    }
                }
            }

            // AGGREGATE: merge multiple frontier nodes into one
            if (operations.contains(GoTOperation.AGGREGATE) && nextFrontier.size() >= 2) {
                // Sorts by descending score, and ties keep their nextFrontier order because sorted
                // is stable on an ordered stream. At most three nodes are merged.
                List<GoTNode> topNodes = nextFrontier.stream()
                        .sorted((a, b) -> Double.compare(b.getScore(), a.getScore()))
                        .limit(3)
                        .toList();
                if (topNodes.size() >= 2) {
                    String merged = aggregateThoughts(problem, topNodes);
                    if (merged != null) {
                        // The merge node becomes a child of each chosen node and joins
                        // nextFrontier, where it competes with them in the pruning below.
                        // mergeCount counts only merges whose LLM call succeeded.
                        GoTNode mergeNode = GoTNode.merge(
                                "m" + nodeCounter.getAndIncrement(), merged, topNodes);
                        scoreNode(mergeNode, problem);
                        allNodes.add(mergeNode);
                        nextFrontier.add(mergeNode);
                        mergeCount++;
                    }
                }
            }

            // Prune: keep only best branchingFactor nodes for next frontier
            frontier = nextFrontier.stream()
                    .sorted((a, b) -> Double.compare(b.getScore(), a.getScore()))
                    .limit(branchingFactor)
                    .toList();
            // Only the branchingFactor best-scored new nodes survive as the next frontier. A
            // branchingFactor of 0 leaves it empty and ends the search, while a negative value
            // makes limit throw.
            frontier = new ArrayList<>(frontier);
        }

        // Find best scoring node
        GoTNode bestNode = allNodes.stream()
                .filter(GoTNode::isEvaluated)
                .max(Comparator.comparingDouble(GoTNode::getScore))
                .orElse(null);

        // The insight is the best node's own thought, so it reflects a merge only when a merge
        // node scored highest. With no evaluated node, for example when GENERATE is off and the
        // first round adds nothing, bestNode is null and the insight is empty.
        String insight = bestNode != null ? bestNode.getThought() : "";

        return new GoTResult(
                root, bestNode, allNodes, insight,
                allNodes.size(), mergeCount,
                Duration.between(start, Instant.now())
        );
    }

    private List<String> generateThoughts(String problem, GoTNode node) {
        // The requested step count is branchingFactor, the same number that later bounds the
        // frontier.
        String prompt = GENERATE_PROMPT.formatted(problem, node.getThought(), branchingFactor);
        try {
            ChatResponse response = llm.chat(prompt);
            return parseNumberedList(response.getContent());
        } catch (Exception e) {
            log.warn("Failed to generate thoughts: {}", e.getMessage());
            return List.of();
        }
    }

    private String refineThought(String problem, String thought) {
        String prompt = REFINE_PROMPT.formatted(problem, thought);
        try {
            ChatResponse response = llm.chat(prompt);
            return response.getContent();
        } catch (Exception e) {
            log.warn("Failed to refine thought: {}", e.getMessage());
            return null;
        }
    }

    private String aggregateThoughts(String problem, List<GoTNode> nodes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nodes.size(); i++) {
            // Numbers the thoughts from 1, one per line, in the score order given, e.g. "1. A\n2.
            // B\n".
            sb.append(i + 1).append(". ").append(nodes.get(i).getThought()).append("\n");
        }
        String prompt = AGGREGATE_PROMPT.formatted(problem, sb.toString());
        try {
            ChatResponse response = llm.chat(prompt);
            return response.getContent();
        } catch (Exception e) {
            log.warn("Failed to aggregate thoughts: {}", e.getMessage());
            return null;
        }
    }

    private void scoreNode(GoTNode node, String problem) {
        try {
            double score = evaluator.evaluate(node, problem);
            node.setScore(score);
        } catch (Exception e) {
            // An evaluator failure gives 0.5 and still marks the node evaluated, so it stays
            // eligible for refinement and for the best-node pick.
            node.setScore(0.5);
        }
    }

    private List<String> parseNumberedList(String text) {
        return LLMOutputParser.parseNumberedList(text);
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private LLMClient llm;
        private BranchEvaluator evaluator;
        /**
         * By default all four operations are on, with 20 nodes, a branching factor of 3 and a
         * ten-minute timeout. None of the numbers is validated, and a maxNodes of 1 or less stops
         * the search before the first round.
         */
        private List<GoTOperation> operations = List.of(
                GoTOperation.GENERATE, GoTOperation.AGGREGATE,
                GoTOperation.REFINE, GoTOperation.SCORE);
        private int maxNodes = 20;
        private int branchingFactor = 3;
        private Duration timeout = Duration.ofMinutes(10);

        private Builder() {}

        public Builder llm(LLMClient llm) { this.llm = llm; return this; }
        public Builder evaluator(BranchEvaluator evaluator) { this.evaluator = evaluator; return this; }
        public Builder operations(List<GoTOperation> ops) { this.operations = ops; return this; }
        public Builder maxNodes(int max) { this.maxNodes = max; return this; }
        public Builder branchingFactor(int bf) { this.branchingFactor = bf; return this; }
        public Builder timeout(Duration timeout) { this.timeout = timeout; return this; }

        public GraphOfThoughtsExecutor build() { return new GraphOfThoughtsExecutor(this); }
    }
}
