package com.galbeno.identiza.wordlist;

import com.galbeno.monster.db.Document;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for the maker's library: holds the rule sets every standardising
 * step uses. The maker's rules web service can't be had; executeApiCall stands in for it by
 * reading <path>.json (a JSON array of rule documents) from the folder the system property
 * "rules.folder" names.
 */
public class RuleFactory {

    public static final String RULES_FOLDER = "rules.folder";

    private static RuleSetMap ruleSetMap = new RuleSetMap();
    // offline: work from the rule sets held and call no service
    private static boolean offline;

    public static void setOffline() {
        offline = true;
    }

    public static void setRuleSetMap(RuleSetMap map) {
        ruleSetMap = map == null ? new RuleSetMap() : map;
    }

    public static RuleSetMap getRuleSetMap() {
        return ruleSetMap;
    }

    // forgets every rule set and goes back online, so the rules can be fetched again
    public static void invalidate() {
        ruleSetMap = new RuleSetMap();
        offline = false;
    }

    public static RuleSet build(String purpose, List<Document> rules) {
        RuleSet set = new RuleSet(purpose);
        RuleSet.updateRuleSet(set, rules.iterator());
        ruleSetMap.put(purpose, set);
        return set;
    }

    // the rule documents the service answers for path (such as "rule/MatchCompanyName"), or null
    public static Object executeApiCall(String path) {
        String folder = System.getProperty(RULES_FOLDER);
        if (offline || folder == null)
            return null;
        File f = new File(folder, path + ".json");
        if (!f.isFile())
            return null;
        try {
            return new ArrayList<>(RuleSetMap.readRules(f));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
