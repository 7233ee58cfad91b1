package com.zalsavan.reasoning.got;

/**
 * 图思维操作类型。Graph-of-Thought operation types.
 */
public enum GoTOperation {
    /** 生成——产生新的思维分支 / Generate — produce new thought branches */
    GENERATE,
    /** 聚合——合并多个思维节点 / Aggregate — merge multiple thought nodes */
    AGGREGATE,
    /** 精炼——改进现有思维 / Refine — improve an existing thought */
    REFINE,
    /** 评分——为思维质量评分 / Score — grade thought quality */
    SCORE
}
