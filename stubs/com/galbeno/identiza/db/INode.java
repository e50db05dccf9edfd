package com.galbeno.identiza.db;

import com.galbeno.identiza.entity.resolve.metadata.PurposeColumnMap;
import com.galbeno.identiza.entity.resolve.types.Standardized;
import com.galbeno.monster.db.Document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small working replacement for the maker's library: turns a record's mapped values into the
 * words a concept is standardised from.
 */
public interface INode {

    /**
     * [0] the token lists (ArrayList<ArrayList<String>>) of the values the mappings read from the
     * record, [1] those values as one text. The mapped columns are joined into one value; a list
     * column spreads its elements over values by position. The rules are applied to the words; the
     * date (as of when) does not change them here.
     */
    static Object[] getWords(Document record, List<PurposeColumnMap> maps, Map<String, String> rules, Date date) {
        List<StringBuilder> values = new ArrayList<>();
        for (PurposeColumnMap map : maps) {
            Object v = record.getProjection(map.getTableColumn());
            List<?> items = v instanceof List ? (List<?>) v : Arrays.asList(v);
            for (int p = 0; p < items.size(); p++) {
                if (items.get(p) == null)
                    continue;
                while (values.size() <= p)
                    values.add(new StringBuilder());
                values.get(p).append(Document.objectToString(items.get(p))).append(' ');
            }
        }
        ArrayList<ArrayList<String>> tokens = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (StringBuilder value : values) {
            List<String> words = tokens(value.toString(), rules);
            if (!words.isEmpty())
                tokens.add(new ArrayList<>(words));
            text.append(value.toString().trim()).append(' ');
        }
        return new Object[] { tokens, text.toString().trim() };
    }

    /**
     * The upper-cased words of the text after the rules: rules of several words first, longest
     * first, then single words; a rule with an empty replacement removes its word.
     */
    static List<String> tokens(String text, Map<String, String> rules) {
        String joined = " " + String.join(" ", text.toUpperCase().split("[^\\p{L}\\p{N}]+")) + " ";
        if (rules != null) {
            List<String> phrases = new ArrayList<>();
            for (String k : rules.keySet()) {
                if (k.contains(" "))
                    phrases.add(k);
            }
            phrases.sort((a, b) -> b.length() - a.length());
            for (String k : phrases)
                joined = joined.replaceAll("(?<= )" + Pattern.quote(k) + "(?= )", Matcher.quoteReplacement(rules.get(k)));
        }
        List<String> out = new ArrayList<>();
        for (String w : joined.trim().split(" +")) {
            String r = rules == null || w.isEmpty() ? w : rules.getOrDefault(w, w);
            for (String x : r.split(" +")) {
                if (!x.isEmpty())
                    out.add(x);
            }
        }
        return out;
    }

    // the standardised values as JSON-able documents {"text":..,"words":[..],"matchType":..}
    static List<Document> serialize(List<Standardized> items) {
        List<Document> out = new ArrayList<>();
        for (Standardized s : items) {
            out.add(new Document("text", s.getText()).append("words", new ArrayList<>(Arrays.asList(s.getComparitorWords())))
                    .append("matchType", s.getMatchType()));
        }
        return out;
    }
}
