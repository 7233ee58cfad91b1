/*
 * Uses one regex both to list {{name}} placeholder names and to replace each placeholder by
 * appending replacements.
 */
package com.zalsavan.prompt;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Template engine for {@code {{name}}} placeholders. A placeholder without a value is left as it
 * is. Stateless, so one instance can be shared.
 */
public class SimpleTemplateEngine implements TemplateEngine {

    /**
     * Names may hold word characters, dots and hyphens, and spaces are allowed inside the braces,
     * so {{ user.name }} yields user.name.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([\\w.-]+)\\s*}}");

    @Override
    public Set<String> extractVariables(String content) {
        Set<String> names = new LinkedHashSet<>();
        Matcher matcher = PLACEHOLDER.matcher(content);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return Collections.unmodifiableSet(names);
    }

    @Override
    public String render(String content, Map<String, Object> vars) {
        Matcher matcher = PLACEHOLDER.matcher(content);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            // A present key with a null value renders as "null", while a missing key or a null map
            // keeps the placeholder text unchanged.
            String value = vars != null && vars.containsKey(name)
                    ? String.valueOf(vars.get(name))
                    : matcher.group();
            // quoteReplacement stops a $ or backslash in a value from being read as a group
            // reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
