package com.zalsavan.reasoning;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses common shapes of LLM output.
 */
public final class LLMOutputParser {

    /**
     * A line numbered like "1.", "2)" or "3:", with the item text after it.
     */
    private static final Pattern NUMBERED_ITEM = Pattern.compile("^\\s*\\d+[.):]\\s*(.*)$");

    private LLMOutputParser() {}

    /**
     * Every numbered item of the text, numbering stripped and trimmed, in order.
     *
     * @return the items; empty when there are none
     */
    public static List<String> parseNumberedList(String text) {
        return parseNumberedList(text, Integer.MAX_VALUE);
    }

    /**
     * The first {@code maxItems} numbered items of the text.
     */
    public static List<String> parseNumberedList(String text, int maxItems) {
        List<String> items = new ArrayList<>();
        if (text == null) {
            return items;
        }
        for (String line : text.split("\\R")) {
            if (items.size() >= maxItems) {
                break;
            }
            Matcher matcher = NUMBERED_ITEM.matcher(line);
            if (matcher.matches() && !matcher.group(1).isBlank()) {
                items.add(matcher.group(1).trim());
            }
        }
        return items;
    }
}
