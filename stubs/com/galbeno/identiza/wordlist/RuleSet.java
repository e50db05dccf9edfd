package com.galbeno.identiza.wordlist;

import com.galbeno.monster.db.Document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Small working replacement for the maker's library: the quality rules of one purpose (such as
 * MatchCompanyName). A rule document is {"rulePurpose":..,"word":"LTD","replacement":"LIMITED"};
 * a rule without a replacement removes the word. A word may be several words ("PTY LTD").
 */
public class RuleSet {
    private final String rulePurpose;
    // upper-cased word -> rule document
    private final Map<String, Document> rules = new ConcurrentSkipListMap<>();

    public RuleSet(String rulePurpose) {
        this.rulePurpose = rulePurpose;
    }

    // merges the rule documents into the set; a rule for a word already held replaces it
    public static void updateRuleSet(RuleSet set, Iterator<Document> docs) {
        while (docs.hasNext()) {
            Document doc = docs.next();
            String word = doc.getString("word");
            if (word == null || word.trim().isEmpty())
                continue;
            Document rule = new Document("rulePurpose", set.rulePurpose).append("word", word.trim().toUpperCase());
            String replacement = doc.getString("replacement");
            if (replacement != null && !replacement.trim().isEmpty())
                rule.append("replacement", replacement.trim().toUpperCase());
            set.rules.put(word.trim().toUpperCase(), rule);
        }
    }

    // removals false gives the replacing rules, true the removing rules
    public List<Document> toDocuments(String purpose, boolean removals) {
        List<Document> out = new ArrayList<>();
        for (Document rule : rules.values()) {
            if (rule.containsKey("replacement") != removals)
                out.add(new Document(rule.toMap()).append("rulePurpose", purpose));
        }
        return out;
    }

    // word -> replacement, "" for a word that is removed
    public Map<String, String> getRuleAnon() {
        Map<String, String> anon = new ConcurrentSkipListMap<>();
        for (Document rule : rules.values())
            anon.put(rule.getString("word"), rule.containsKey("replacement") ? rule.getString("replacement") : "");
        return anon;
    }
}
