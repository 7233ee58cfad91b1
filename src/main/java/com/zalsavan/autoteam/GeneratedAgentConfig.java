package com.zalsavan.autoteam;

import java.util.List;
import java.util.Map;

/**
 * One agent of a generated team plan.
 *
 * @param systemPrompt the generated system prompt; null becomes ""
 * @param parameters   extra settings, such as {@code isLead}
 */
public record GeneratedAgentConfig(
        String id,
        String role,
        String systemPrompt,
        List<String> toolNames,
        List<String> capabilities,
        Map<String, Object> parameters
) {

    public GeneratedAgentConfig {
        systemPrompt = systemPrompt != null ? systemPrompt : "";
        toolNames = toolNames != null ? List.copyOf(toolNames) : List.of();
        capabilities = capabilities != null ? List.copyOf(capabilities) : List.of();
        parameters = parameters != null ? Map.copyOf(parameters) : Map.of();
    }

    /**
     * True when this agent coordinates the others.
     */
    public boolean isLead() {
        return Boolean.TRUE.equals(parameters.get("isLead"));
    }
}
