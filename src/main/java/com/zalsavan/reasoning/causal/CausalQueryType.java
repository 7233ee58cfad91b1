package com.zalsavan.reasoning.causal;

/**
 * 因果推理查询类型。Causal reasoning query types.
 */
public enum CausalQueryType {
    /** 为什么——溯因 / Why — abductive */
    WHY,
    /** 如果...会怎样？——反事实 / What if — counterfactual */
    WHAT_IF,
    /** 如果做X会怎样——干预 / What happens if we do X — intervention */
    INTERVENTION
}
