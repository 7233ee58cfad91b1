package com.zalsavan.reasoning.react;

import java.util.Optional;

/**
 * 响应 ReAct 动作的处理器函数接口。<br>
 * 当 LLM 决定执行一个动作时，会调用 ActionHandler。
 */
@FunctionalInterface
public interface ActionHandler {

    /**
     * 执行一个动作并返回观察结果。
     *
     * @param action      动作名称（如 "search"、"calculate"）
     * @param actionInput 动作的输入
     * @return 动作结果的观察字符串，如果动作无法识别则返回空
     */
    Optional<String> execute(String action, String actionInput);

    /**
     * 创建一个在主处理器无法处理动作时返回固定回退消息的 ActionHandler。
     *
     * @param primary       主要的 ActionHandler
     * @param fallbackMessage 无法处理动作时的消息
     * @return 带有回退处理的组合 ActionHandler
     */
    static ActionHandler withFallback(ActionHandler primary, String fallbackMessage) {
        // The primary's non-empty result passes through unchanged, and only an empty result is
        // replaced. Exceptions from the primary propagate. The combined handler never returns
        // empty.
        return (action, input) -> {
            Optional<String> result = primary.execute(action, input);
            return result.isPresent() ? result : Optional.of(fallbackMessage);
        };
    }
}
