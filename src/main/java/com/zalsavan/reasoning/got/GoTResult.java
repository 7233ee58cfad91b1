package com.zalsavan.reasoning.got;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * 思维图探索结果。Graph-of-Thought exploration result.
 *
 * @param root              root node / 根节点
 * @param bestNode          best scoring node found / 找到的最佳节点
 * @param allNodes          all nodes in the graph / 图中所有节点
 * @param aggregatedInsight final aggregated insight / 最终聚合洞察
 * @param totalNodes        total number of nodes explored / 总探索节点数
 * @param mergeCount        number of aggregation merges performed / 聚合合并次数
 * @param duration          execution duration / 执行耗时
 */
public record GoTResult(
        GoTNode root,
        GoTNode bestNode,
        List<GoTNode> allNodes,
        String aggregatedInsight,
        int totalNodes,
        int mergeCount,
        Duration duration
) {
    public GoTResult {
        Objects.requireNonNull(root);
        // List.copyOf rejects a null list or null elements and fixes the contents.
        allNodes = List.copyOf(allNodes);
    }

    /** 获取最佳思维。Get best thought string. */
    public String getBestThought() {
        // A null bestNode yields "" here and 0.0 from getBestScore.
        return bestNode != null ? bestNode.getThought() : "";
    }

    /** 获取最佳评分。Get best score. */
    public double getBestScore() {
        return bestNode != null ? bestNode.getScore() : 0.0;
    }

    /** 是否有可用解。Whether a viable solution was found. */
    public boolean hasSolution() {
        // Strictly above 0.5, so a node holding only the 0.5 fallback score does not count as a
        // solution.
        return bestNode != null && bestNode.getScore() > 0.5;
    }
}
