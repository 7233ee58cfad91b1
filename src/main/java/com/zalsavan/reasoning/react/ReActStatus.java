package com.zalsavan.reasoning.react;

/**
 * 表示 ReAct 推理执行的状态。
 */
public enum ReActStatus {

    /** 推理成功完成，有最终答案。 */
    SUCCESS,

    /** 已达到最大步数限制，但没有最终答案。 */
    MAX_STEPS_REACHED,

    /** 执行因停止条件匹配而停止。 */
    STOPPED,

    /** 执行超过了配置的超时。 */
    TIMEOUT,

    /** 执行因发生错误而失败。 */
    ERROR
}
