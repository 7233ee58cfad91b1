package com.zalsavan.prompt;

import java.util.Map;
import java.util.Set;

/**
 * Finds and fills the placeholders of template text.
 */
public interface TemplateEngine {

    /**
     * The placeholder names in the content, in order of first appearance.
     */
    Set<String> extractVariables(String content);

    /**
     * The content with each placeholder replaced by its value.
     */
    String render(String content, Map<String, Object> vars);
}
