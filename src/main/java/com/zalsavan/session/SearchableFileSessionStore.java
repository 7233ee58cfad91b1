/*
 * Serves session searches over the inherited file store. A query first narrows sessions through
 * one inherited lookup, picked by which filter is set. It then re-applies every filter and sorts
 * the result newest first. Without search text, that list is paginated as is. With text, one
 * pattern is compiled per query and run over each turn and the first user message; matches are
 * scored, sorted by score, then paginated. Similarity, tool-usage and statistics calls instead
 * load every stored session and score or count them directly.
 */
package com.zalsavan.session;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

/**
 * Searchable file-based session store implementation.
 *
 * <p>Extends FileSessionStore with full-text search capabilities.
 */
public class SearchableFileSessionStore extends FileSessionStore implements SearchableSessionStore {

    /**
     * Maximum allowed length for search patterns.
     */
    static final int MAX_PATTERN_LENGTH = 500;

    /**
     * Creates a searchable session store.
     *
     * @param basePath directory for session files
     */
    public SearchableFileSessionStore(String basePath) {
        super(basePath);
    }

    /**
     * A null or blank text skips scoring, so every result gets the fixed score 1.0 and pagination
     * applies to the newest-first candidate order; the text path paginates only after ranking by
     * score.
     */
    @Override
    public List<SessionSearchResult> search(SessionQuery query) {
        // First apply non-text filters
        List<AgentSession> candidates = getCandidates(query);

        if (!query.hasTextFilter()) {
            // No text search - return with pagination
            return candidates.stream()
                .skip(query.offset())
                .limit(query.limit())
                .map(SessionSearchResult::of)
                .collect(Collectors.toList());
        }

        // Apply text search
        return searchText(candidates, query);
    }

    private List<AgentSession> getCandidates(SessionQuery query) {
        // Start with most selective filter
        List<AgentSession> candidates;

        // The lookups are tried in a fixed priority: agent, project, date range, outcome. A date
        // range is used only when both bounds are set. A single bound falls through to outcome or
        // a full load, and is then enforced by matchesFilters.
        if (query.agentName() != null) {
            candidates = findByAgent(query.agentName());
        } else if (query.projectPath() != null) {
            candidates = findByProject(query.projectPath());
        } else if (query.startDate() != null && query.endDate() != null) {
            candidates = findByDateRange(query.startDate(), query.endDate());
        } else if (query.outcome() != null) {
            candidates = findByOutcome(query.outcome());
        } else {
            // Load all - could be expensive
            candidates = listSessionIds().stream()
                .map(this::load)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        }

        // Apply additional filters
        return candidates.stream()
            .filter(s -> matchesFilters(s, query))
            .sorted(Comparator.comparing(AgentSession::getStartTime).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Checks every criterion again, including the one already used for the lookup, because each
     * lookup covers only a single criterion.
     */
    private boolean matchesFilters(AgentSession session, SessionQuery query) {
        // Agent filter
        if (query.agentName() != null && !query.agentName().equals(session.getAgentName())) {
            return false;
        }

        // Project filter
        if (query.projectPath() != null && !query.projectPath().equals(session.getProjectPath())) {
            return false;
        }

        // Outcome filter
        if (query.outcome() != null && query.outcome() != session.getOutcome()) {
            return false;
        }

        // Date filter
        if (query.startDate() != null || query.endDate() != null) {
            // The start time is converted to a calendar date in UTC and both bounds are inclusive,
            // so a session starting on the end date itself is kept.
            LocalDate sessionDate = session.getStartTime().atZone(ZoneOffset.UTC).toLocalDate();
            if (query.startDate() != null && sessionDate.isBefore(query.startDate())) {
                return false;
            }
            if (query.endDate() != null && sessionDate.isAfter(query.endDate())) {
                return false;
            }
        }

        // Tag filter - requires ALL tags to match (AND semantics)
        if (query.tags() != null && !query.tags().isEmpty()) {
            // An empty tag list imposes nothing. The builder always supplies a non-null copied
            // list.
            for (String tag : query.tags()) {
                if (!session.getTags().contains(tag)) {
                    return false;  // Must have every requested tag
                }
            }
        }

        return true;
    }

    private List<SessionSearchResult> searchText(List<AgentSession> sessions, SessionQuery query) {
        // When case-insensitive, the query and the content are both lowercased and the pattern is
        // also compiled with CASE_INSENSITIVE. A regex is never lowercased: that would turn \D
        // into \d. The length limit applies to this text.
        String searchText = query.caseSensitive() || query.searchMode() == SessionQuery.SearchMode.REGEX
            ? query.text() : query.text().toLowerCase(Locale.ROOT);
        // Compiled once and reused for every session and turn; an over-long or invalid pattern
        // aborts the whole search with IllegalArgumentException.
        Pattern pattern = createSearchPattern(searchText, query);

        List<SessionSearchResult> results = new ArrayList<>();

        for (AgentSession session : sessions) {
            List<SessionSearchResult.MatchedTurn> matchedTurns = new ArrayList<>();
            double totalScore = 0;

            // Search through turns
            List<ConversationTurn> turns = session.getTurns();
            for (int i = 0; i < turns.size(); i++) {
                ConversationTurn turn = turns.get(i);
                // Content is lowercased whenever the search is case-insensitive, even in REGEX
                // mode. The pattern's CASE_INSENSITIVE flag keeps such regexes matching.
                String content = turn.content() == null || query.caseSensitive()
                    ? turn.content() : turn.content().toLowerCase(Locale.ROOT);

                if (content != null) {
                    Matcher matcher = pattern.matcher(content);
                    if (matcher.find()) {
                        // The highlight is taken from the original content, not the lowercased
                        // copy, so the snippet keeps its casing. The pattern still finds it
                        // because case-insensitive searches carry the CASE_INSENSITIVE flag.
                        String highlight = createHighlight(turn.content(), pattern);
                        matchedTurns.add(SessionSearchResult.MatchedTurn.of(i, turn, highlight));
                        totalScore += calculateScore(turn, matcher);
                    }
                }
            }

            // Also check first user message
            String firstMessage = session.getFirstUserMessage();
            // This bonus is added even when no turn matched, so a session can qualify through its
            // first user message alone.
            if (firstMessage != null) {
                String searchContent = query.caseSensitive() ? firstMessage : firstMessage.toLowerCase(Locale.ROOT);
                if (pattern.matcher(searchContent).find()) {
                    totalScore += 0.5;  // Bonus for first message match
                }
            }

            if (!matchedTurns.isEmpty() || totalScore > 0) {
                // Normalize score
                double normalizedScore = Math.min(1.0, totalScore / Math.max(1, matchedTurns.size()));
                results.add(SessionSearchResult.withMatches(session, normalizedScore, matchedTurns));
            }
        }

        // Sort by score descending
        results.sort(Comparator.comparingDouble(SessionSearchResult::score).reversed());

        // Apply pagination
        return results.stream()
            .skip(query.offset())
            .limit(query.limit())
            .collect(Collectors.toList());
    }

    /**
     * The length limit is checked against the raw text before quoting or joining, so quoting
     * overhead never counts toward the 500 characters.
     */
    private Pattern createSearchPattern(String text, SessionQuery query) {
        // Validate pattern length
        if (text.length() > MAX_PATTERN_LENGTH) {
            throw new IllegalArgumentException(
                "Search pattern exceeds maximum length of " + MAX_PATTERN_LENGTH +
                " characters (was " + text.length() + ")"
            );
        }

        String patternStr;

        switch (query.searchMode()) {
            case EXACT -> patternStr = Pattern.quote(text);
            // The user's regex is compiled unchanged, so its syntax errors surface in the catch
            // below.
            case REGEX -> patternStr = text;
            case ALL -> {
                // Words are joined in the given order with ".*", so "open file" becomes
                // \Qopen\E.*\Qfile\E. Because "." does not cross line terminators without DOTALL,
                // the words must appear in that order on one line.
                String[] words = text.split("\\s+");
                patternStr = Arrays.stream(words)
                    .map(Pattern::quote)
                    .collect(Collectors.joining(".*"));
            }
            // Any single word suffices. For example, "foo bar" becomes \Qfoo\E|\Qbar\E.
            default -> {
                String[] anyWords = text.split("\\s+");
                // Empty words (from a leading space) would become an alternative matching anything.
                patternStr = Arrays.stream(anyWords)
                    .filter(word -> !word.isEmpty())
                    .map(Pattern::quote)
                    .collect(Collectors.joining("|"));
            }
        }

        int flags = query.caseSensitive() ? 0 : Pattern.CASE_INSENSITIVE;
        try {
            return Pattern.compile(patternStr, flags);
        } catch (PatternSyntaxException e) {
            throw new IllegalArgumentException(
                "Invalid " + query.searchMode() + " search pattern: " + e.getDescription(),
                e
            );
        }
    }

    /**
     * Shows up to 50 characters on each side of the first match, with the match wrapped in "**"
     * and "..." marking cut ends. For a match at 120–125 in 300 characters, the slice is 70–175,
     * with both ellipses.
     */
    private String createHighlight(String content, Pattern pattern) {
        if (content == null) return "";

        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            int start = Math.max(0, matcher.start() - 50);
            int end = Math.min(content.length(), matcher.end() + 50);

            StringBuilder sb = new StringBuilder();
            if (start > 0) sb.append("...");
            sb.append(content, start, matcher.start());
            sb.append("**").append(content, matcher.start(), matcher.end()).append("**");
            sb.append(content, matcher.end(), end);
            if (end < content.length()) sb.append("...");

            return sb.toString();
        }
        // Without a match, the snippet is simply the first 100 characters.
        return content.substring(0, Math.min(100, content.length()));
    }

    private double calculateScore(ConversationTurn turn, Matcher matcher) {
        // The resulting weights are 0.5 for user messages, 0.4 for tool calls and results, and 0.3
        // for every other turn type.
        double score = 0.3;  // Base score for any match

        // User messages are more relevant
        if (turn.type() == TurnType.USER_MESSAGE) {
            score += 0.2;
        }

        // Tool calls and results with matches are important
        if (turn.type() == TurnType.TOOL_CALL || turn.type() == TurnType.TOOL_RESULT) {
            score += 0.1;
        }

        return score;
    }

    @Override
    public List<SessionSearchResult> findSimilar(String sessionId, int limit) {
        Optional<AgentSession> optSession = load(sessionId);
        // An unknown source ID yields an empty list rather than an exception.
        if (optSession.isEmpty()) {
            return List.of();
        }

        AgentSession session = optSession.get();
        String firstMessage = session.getFirstUserMessage();
        Set<String> sessionTags = new HashSet<>(session.getTags());

        // Every other stored session is loaded and scored. The parts add up to at most 1.0: 0.3
        // for the same agent, 0.3 for the same project, up to 0.2 for shared tags and up to 0.2
        // for first-message word overlap.
        return listSessionIds().stream()
            .filter(id -> !id.equals(sessionId))
            .map(this::load)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(s -> {
                double score = 0;

                // Same agent
                if (session.getAgentName().equals(s.getAgentName())) {
                    score += 0.3;
                }

                // Same project
                if (session.getProjectPath() != null && session.getProjectPath().equals(s.getProjectPath())) {
                    score += 0.3;
                }

                // Common tags
                Set<String> otherTags = new HashSet<>(s.getTags());
                otherTags.retainAll(sessionTags);
                // The shared tags are divided by the source's tag count, with max(1, …) avoiding
                // division by zero when the source has no tags. Sharing two of four tags adds 0.2
                // × 0.5 = 0.1.
                score += 0.2 * ((double) otherTags.size() / Math.max(1, sessionTags.size()));

                // Similar first message
                if (firstMessage != null && s.getFirstUserMessage() != null) {
                    double wordOverlap = calculateWordOverlap(firstMessage, s.getFirstUserMessage());
                    score += 0.2 * wordOverlap;
                }

                return SessionSearchResult.of(s, score);
            })
            .filter(r -> r.score() > 0.1)
            .sorted(Comparator.comparingDouble(SessionSearchResult::score).reversed())
            .limit(limit)
            .collect(Collectors.toList());
    }

    /**
     * Computes Jaccard overlap on lowercased, whitespace-split words. "fix the build" against "fix
     * build now" shares 2 of 4 distinct words, giving 0.5.
     */
    private double calculateWordOverlap(String text1, String text2) {
        Set<String> words1 = new HashSet<>(Arrays.asList(text1.toLowerCase(Locale.ROOT).split("\\s+")));
        Set<String> words2 = new HashSet<>(Arrays.asList(text2.toLowerCase(Locale.ROOT).split("\\s+")));

        Set<String> intersection = new HashSet<>(words1);
        intersection.retainAll(words2);

        Set<String> union = new HashSet<>(words1);
        union.addAll(words2);

        return union.isEmpty() ? 0 : (double) intersection.size() / union.size();
    }

    @Override
    public List<AgentSession> findByToolUsage(String toolName) {
        // Loads every stored session. A session qualifies if any tool-call or tool-result turn
        // names the tool exactly, and results come newest first.
        return listSessionIds().stream()
            .map(this::load)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .filter(session -> session.getTurns().stream()
                .anyMatch(turn -> (turn.type() == TurnType.TOOL_CALL
                        || turn.type() == TurnType.TOOL_RESULT)
                    && toolName.equals(turn.getToolName())))
            .sorted(Comparator.comparing(AgentSession::getStartTime).reversed())
            .collect(Collectors.toList());
    }

    @Override
    public SessionStats getStats() {
        // All sessions are loaded once into one list, which every aggregate below reuses. Outcomes
        // other than SUCCESS and FAILED count only toward the total.
        List<AgentSession> allSessions = listSessionIds().stream()
            .map(this::load)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .toList();

        int total = allSessions.size();
        int successful = (int) allSessions.stream().filter(s -> s.getOutcome() == SessionOutcome.SUCCESS).count();
        int failed = (int) allSessions.stream().filter(s -> s.getOutcome() == SessionOutcome.FAILED).count();

        long totalTurns = allSessions.stream().mapToLong(AgentSession::getTurnCount).sum();
        // An empty store reports an average of 0 instead of dividing by zero.
        double avgTurns = total > 0 ? (double) totalTurns / total : 0;

        // Top agents
        Map<String, Long> agentCounts = allSessions.stream()
            .collect(Collectors.groupingBy(AgentSession::getAgentName, Collectors.counting()));
        // Agents are ranked by session count, keeping five. Among equal counts, the order follows
        // the grouping map's iteration order, which is unspecified.
        List<String> topAgents = agentCounts.entrySet().stream()
            .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
            .limit(5)
            .map(Map.Entry::getKey)
            .toList();

        // Top tags
        Map<String, Long> tagCounts = allSessions.stream()
            .flatMap(s -> s.getTags().stream())
            .collect(Collectors.groupingBy(t -> t, Collectors.counting()));
        // Tags are counted once per session that carries them, and the ten most frequent are kept.
        List<String> topTags = tagCounts.entrySet().stream()
            .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
            .limit(10)
            .map(Map.Entry::getKey)
            .toList();

        return new SessionStats(total, successful, failed, totalTurns, avgTurns, topAgents, topTags);
    }
}
