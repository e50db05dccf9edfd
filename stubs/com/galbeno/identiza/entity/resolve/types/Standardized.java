package com.galbeno.identiza.entity.resolve.types;

/**
 * Small working replacement for the maker's library: one standardised value of a concept, the
 * original text and the words its match procedure compares.
 */
public class Standardized {
    private final String text;
    private final String[] words;
    private final String matchType;

    public Standardized(String text, String[] words, String matchType) {
        this.text = text;
        this.words = words;
        this.matchType = matchType;
    }

    public String getText() {
        return text;
    }

    public String getMatchType() {
        return matchType;
    }

    // null when standardising left no words
    public String[] getCalculatedWords() {
        return words.length == 0 ? null : words;
    }

    public String[] getComparitorWords() {
        return words;
    }
}
