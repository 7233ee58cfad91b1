package com.zalsavan.stubs;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * STAND-IN for a hosted LLM, which cannot be reached here: a scripted client for tests and the
 * example. The caller gives rules in order, each a regular expression and a reply; a chat answers
 * with the reply of the first rule whose expression is found in the request (system prompt,
 * history and message text). A request that no rule matches throws. Every request is recorded.
 */
public final class ScriptedLLMClient implements LLMClient {

    /** One request as it was received. */
    public record Request(String message, String systemPrompt, List<Map<String, Object>> history,
                          List<Map<String, Object>> tools) {}

    private record Rule(Pattern pattern, String reply) {}

    private final List<Rule> rules = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();

    /**
     * Add a rule: when {@code regex} is found in a request, answer {@code reply}.
     */
    public ScriptedLLMClient on(String regex, String reply) {
        rules.add(new Rule(Pattern.compile(regex, Pattern.DOTALL), reply));
        return this;
    }

    /** The requests received so far, in order. */
    public synchronized List<Request> requests() {
        return List.copyOf(requests);
    }

    @Override
    public String getModel() {
        return "scripted";
    }

    @Override
    public float getTemperature() {
        return 0.0f;
    }

    @Override
    public Optional<Integer> getMaxTokens() {
        return Optional.empty();
    }

    @Override
    public synchronized ChatResponse chat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {
        Request request = new Request(message, systemPrompt.orElse(null),
                history.orElse(List.of()), tools.orElse(List.of()));
        requests.add(request);
        StringBuilder text = new StringBuilder(systemPrompt.orElse("")).append('\n');
        request.history().forEach(entry -> text.append(entry.get("content")).append('\n'));
        text.append(message);
        for (Rule rule : rules) {
            if (rule.pattern().matcher(text).find()) {
                return new ChatResponse(rule.reply());
            }
        }
        throw new IllegalStateException("No scripted reply for: " + message);
    }

    @Override
    public Stream<String> streamChat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {
        return Stream.of(chat(message, systemPrompt, history, tools).getContent());
    }
}
