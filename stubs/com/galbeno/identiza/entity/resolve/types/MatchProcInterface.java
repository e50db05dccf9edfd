package com.galbeno.identiza.entity.resolve.types;

/**
 * Small working replacement for the maker's library: a match procedure standardises the words of
 * a concept's value and scores two standardised values from 0 to 100.
 */
public interface MatchProcInterface {
    String getMatchType();

    Standardized standardise(String originalText, String[] tokens);

    double compare(Standardized a, Standardized b);
}
