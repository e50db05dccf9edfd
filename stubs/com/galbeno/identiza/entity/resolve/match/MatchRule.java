package com.galbeno.identiza.entity.resolve.match;

import com.galbeno.identiza.entity.resolve.metadata.IRule;
import com.galbeno.identiza.entity.resolve.types.Standardized;
import com.galbeno.monster.db.Document;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Small working replacement for the maker's library: the score of two records and the match rule
 * that fired (none when rule is null).
 */
public class MatchRule implements MatchRecordInterface {
    private final double score;
    private final IRule rule;
    private final Document scores;

    public MatchRule(double score, IRule rule, Document scores) {
        this.score = score;
        this.rule = rule;
        this.scores = scores;
    }

    public Document toDocument() {
        Document doc = new Document("score", score).append("scores", scores);
        if (rule != null) {
            doc.append("action", rule.getAction()).append("actionText", rule.getActionText())
                    .append("rule", Document.parse(new Gson().toJson(rule)));
        }
        return doc;
    }

    // the standardised values INode.serialize gave (as documents or maps)
    public static List<Standardized> deserialise(List<?> items) {
        List<Standardized> out = new ArrayList<>();
        if (items != null) {
            for (Object o : items) {
                if (o instanceof Map) {
                    Map<?, ?> m = (Map<?, ?>) o;
                    List<?> words = m.get("words") instanceof List ? (List<?>) m.get("words") : new ArrayList<>();
                    String[] w = new String[words.size()];
                    for (int i = 0; i < w.length; i++)
                        w[i] = String.valueOf(words.get(i));
                    out.add(new Standardized((String) m.get("text"), w, (String) m.get("matchType")));
                }
            }
        }
        return out;
    }
}
