package com.galbeno.identiza.entity.resolve.metadata;

import java.util.List;

/**
 * Small working replacement for the maker's library:  a match rule.
 */
public interface IRule {
    long getOrder();
    List<String> getConcepts();
    double getLowScore();
    double getHighScore();
    String getAction();
    String getActionText();
}
