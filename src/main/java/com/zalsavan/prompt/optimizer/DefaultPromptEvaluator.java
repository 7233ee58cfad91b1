/*
 * Scores how closely a response matches an expected text on a 0-to-1 scale. Null and blank inputs
 * are settled first. Both texts are then lowercased and their punctuation turned into spaces, and
 * a pair that is then equal scores 1 outright. Otherwise three partial scores are computed
 * separately and combined as a weighted sum: keyword overlap, length ratio, and the share of the
 * expected two-word phrases found in the response. The same normalize step feeds every measure, so
 * all of them work on lowercase alphanumeric words separated by single spaces.
 */
package com.zalsavan.prompt.optimizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Default prompt evaluator using multiple similarity metrics.
 *
 * <p>Combines several evaluation strategies:
 * <ul>
 *   <li><b>Exact match</b>: Perfect score for a match after normalization</li>
 *   <li><b>Keyword matching</b>: Measures semantic similarity</li>
 *   <li><b>Length similarity</b>: Penalizes very different lengths</li>
 *   <li><b>Phrase matching</b>: Checks for shared two-word phrases</li>
 * </ul>
 *
 * <p>Example:
 * <pre>{@code
 * PromptEvaluator evaluator = new DefaultPromptEvaluator();
 * float score = evaluator.evaluate(
 *     "The answer is 42",
 *     "42"
 * );
 * }</pre>
 *
 * @see PromptEvaluator
 * @see TestCase
 */
public class DefaultPromptEvaluator implements PromptEvaluator {

    /**
     * Words dropped as keywords and not allowed as either half of a phrase; they are lowercase
     * because they are compared against normalized text.
     */
    private static final Set<String> STOP_WORDS = Set.of(
            "a", "an", "the", "is", "are", "was", "were", "be", "been", "being",
            "have", "has", "had", "do", "does", "did", "will", "would", "could",
            "should", "may", "might", "must", "shall", "and", "or", "but", "if",
            "then", "so", "as", "of", "for", "to", "from", "by", "with", "in",
            "on", "at", "it", "its"
    );

    /**
     * Multipliers for the three partial scores; each part lies in 0 to 1, so the defaults, which
     * sum to 1, keep the blended score in that range.
     */
    private final float keywordWeight;
    private final float lengthWeight;
    private final float phraseWeight;

    /**
     * Creates an evaluator with default weights.
     */
    public DefaultPromptEvaluator() {
        this(0.5f, 0.2f, 0.3f);
    }

    /**
     * Creates an evaluator with custom weights.
     *
     * @param keywordWeight weight for keyword matching (0-1)
     * @param lengthWeight weight for length similarity (0-1)
     * @param phraseWeight weight for phrase matching (0-1)
     */
    public DefaultPromptEvaluator(float keywordWeight, float lengthWeight, float phraseWeight) {
        this.keywordWeight = keywordWeight;
        this.lengthWeight = lengthWeight;
        this.phraseWeight = phraseWeight;
    }

    @Override
    public float evaluate(String actualResponse, String expectedOutput) {
        // Null on either side scores 0 before the blank checks, so two nulls score 0 while two
        // blank strings score 1.
        if (actualResponse == null || expectedOutput == null) {
            return 0.0f;
        }

        if (actualResponse.isBlank() && expectedOutput.isBlank()) {
            return 1.0f;
        }

        // Exactly one side is blank, so there is nothing to compare and the score is 0.
        if (actualResponse.isBlank() || expectedOutput.isBlank()) {
            return 0.0f;
        }

        // Exact match
        if (normalize(actualResponse).equals(normalize(expectedOutput))) {
            return 1.0f;
        }

        // Worked example with default weights: "The answer is 42" against "42" gives keyword 0,
        // length 2/16 = 0.125 and phrase 1, so 0.5*0 + 0.2*0.125 + 0.3*1 = 0.325.
        float keywordScore = calculateKeywordSimilarity(actualResponse, expectedOutput);
        float lengthScore = calculateLengthSimilarity(actualResponse, expectedOutput);
        float phraseScore = calculatePhraseSimilarity(actualResponse, expectedOutput);

        return keywordWeight * keywordScore +
               lengthWeight * lengthScore +
               phraseWeight * phraseScore;
    }

    private float calculateKeywordSimilarity(String actual, String expected) {
        Set<String> actualWords = extractKeywords(actual);
        Set<String> expectedWords = extractKeywords(expected);

        // Both sets can be empty even for non-blank text, because stop words and words of two
        // characters or fewer are dropped; the texts then count as equal on this measure.
        if (actualWords.isEmpty() && expectedWords.isEmpty()) {
            return 1.0f;
        }

        // Only one set is empty, so no overlap is possible; "42" yields an empty set because it is
        // only two characters long.
        if (actualWords.isEmpty() || expectedWords.isEmpty()) {
            return 0.0f;
        }

        // Jaccard similarity
        Set<String> intersection = new HashSet<>(actualWords);
        intersection.retainAll(expectedWords);

        Set<String> union = new HashSet<>(actualWords);
        union.addAll(expectedWords);

        // Jaccard ratio of shared keywords to all distinct keywords, e.g. {paris, capital} against
        // {paris, france} gives 1/3.
        return (float) intersection.size() / union.size();
    }

    private float calculateLengthSimilarity(String actual, String expected) {
        // Raw character counts of the unnormalized strings, including punctuation and spacing.
        int actualLen = actual.length();
        int expectedLen = expected.length();

        // evaluate never passes empty strings here, since it returns earlier on blank input; the
        // check still prevents dividing 0 by 0.
        if (actualLen == 0 && expectedLen == 0) {
            return 1.0f;
        }

        int maxLen = Math.max(actualLen, expectedLen);
        int minLen = Math.min(actualLen, expectedLen);

        // Shorter over longer, so argument order does not matter; 2 and 16 characters give 0.125.
        return (float) minLen / maxLen;
    }

    private float calculatePhraseSimilarity(String actual, String expected) {
        // Extract 2-word phrases from expected
        List<String> phrases = extractPhrases(expected);

        // An expected text with fewer than two words, or with no adjacent pair of non-stop words,
        // has no phrases and scores full marks here, so "42" earns the whole phrase weight.
        if (phrases.isEmpty()) {
            return 1.0f;
        }

        String normalizedActual = normalize(actual);
        // Substring containment on the normalized response, so a phrase also matches inside longer
        // words, e.g. "big cat" matches "big cats".
        long matches = phrases.stream()
                .filter(phrase -> normalizedActual.contains(normalize(phrase)))
                .count();

        return (float) matches / phrases.size();
    }

    private Set<String> extractKeywords(String text) {
        // As a set, a repeated keyword counts once in the Jaccard ratio.
        return Arrays.stream(normalize(text).split("\\s+"))
                .filter(word -> word.length() > 2)
                .filter(word -> !STOP_WORDS.contains(word))
                .collect(Collectors.toSet());
    }

    private List<String> extractPhrases(String text) {
        List<String> phrases = new ArrayList<>();
        // Unlike keywords, short words are kept here; only stop words prevent a pair from forming.
        String[] words = normalize(text).split("\\s+");

        // Every adjacent pair is checked and the list keeps repeats, so a phrase that occurs twice
        // in the expected text counts twice in the ratio.
        for (int i = 0; i < words.length - 1; i++) {
            if (!STOP_WORDS.contains(words[i]) && !STOP_WORDS.contains(words[i + 1])) {
                phrases.add(words[i] + " " + words[i + 1]);
            }
        }

        return phrases;
    }

    private String normalize(String text) {
        // Root locale keeps lowercasing independent of the default locale; every character outside
        // a-z, 0-9 and whitespace becomes a space, including non-ASCII letters, so "It's 42!"
        // becomes "it s 42".
        return text.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9\\s]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
