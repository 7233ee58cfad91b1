package com.zalsavan.reasoning;

/**
 * Rough token count of a text: about four characters a token.
 */
public final class TokenEstimator {
    private TokenEstimator() {}

    /**
     * @return 0 for null or blank text, else length / 4
     */
    public static int estimate(String text) {
        if (text == null || text.isBlank()) {
            return 0;
        }
        return text.length() / 4;
    }
}
