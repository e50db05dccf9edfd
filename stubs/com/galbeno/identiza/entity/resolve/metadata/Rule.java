package com.galbeno.identiza.entity.resolve.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for the maker's library:  a match rule. Its fields are the
 * definition format: {"order":1,"concepts":["Name","City"],"lowScore":60,"highScore":90,
 * "action":"LINK","actionText":"Same person"}. Its score is the mean of its concepts' scores
 * (0 to 100); action is LINK, MERGE or EID.
 */
public class Rule implements IRule {
    private long order;
    private List<String> concepts = new ArrayList<>();
    private double lowScore;
    private double highScore;
    private String action;
    private String actionText;

    public long getOrder() {
        return order;
    }

    public List<String> getConcepts() {
        return concepts;
    }

    public double getLowScore() {
        return lowScore;
    }

    public double getHighScore() {
        return highScore;
    }

    public String getAction() {
        return action;
    }

    public String getActionText() {
        return actionText;
    }
}
