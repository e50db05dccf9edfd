package com.galbeno.identiza.entity.resolve.types;

import com.galbeno.monster.db.Document;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Small working replacement for the maker's library: the match procedures it implements.
 */
public enum MatchProc implements MatchProcInterface {
    EXACT("Exact", "100 when the standardised words are the same in the same order, else 0"),
    WORDSET("WordSet", "shared words over all words of both values (order and repeats ignored), times 100"),
    EDIT("Edit", "100 less the edit distance between the two texts as a share of the longer one");

    private final String label;
    private final String description;

    MatchProc(String label, String description) {
        this.label = label;
        this.description = description;
    }

    // WordSet when no type is given
    public static MatchProc of(String matchType) {
        if (matchType == null)
            return WORDSET;
        for (MatchProc p : values()) {
            if (p.label.equalsIgnoreCase(matchType))
                return p;
        }
        throw new IllegalArgumentException("Unknown match type " + matchType);
    }

    public static Map<String, Document> matchTypes() {
        Map<String, Document> out = new LinkedHashMap<>();
        for (MatchProc p : values())
            out.put(p.label, new Document("Description", p.description));
        return out;
    }

    public String getMatchType() {
        return label;
    }

    public Standardized standardise(String originalText, String[] tokens) {
        String[] words = this == WORDSET ? new TreeSet<>(Arrays.asList(tokens)).toArray(new String[0]) : tokens;
        return new Standardized(originalText, words, label);
    }

    public double compare(Standardized a, Standardized b) {
        String[] x = a.getComparitorWords(), y = b.getComparitorWords();
        if (x.length == 0 || y.length == 0)
            return 0;
        switch (this) {
            case EXACT:
                return Arrays.equals(x, y) ? 100 : 0;
            case WORDSET:
                Set<String> all = new HashSet<>(Arrays.asList(x));
                Set<String> shared = new HashSet<>(Arrays.asList(y));
                all.addAll(shared);
                shared.retainAll(Arrays.asList(x));
                return 100.0 * shared.size() / all.size();
            default:
                String s = String.join(" ", x), t = String.join(" ", y);
                return 100.0 * (1 - (double) distance(s, t) / Math.max(s.length(), t.length()));
        }
    }

    // Levenshtein distance
    private static int distance(String s, String t) {
        int[] prev = new int[t.length() + 1], cur = new int[t.length() + 1];
        for (int j = 0; j <= t.length(); j++)
            prev[j] = j;
        for (int i = 1; i <= s.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= t.length(); j++) {
                int sub = prev[j - 1] + (s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(sub, Math.min(prev[j], cur[j - 1]) + 1);
            }
            int[] swap = prev;
            prev = cur;
            cur = swap;
        }
        return prev[t.length()];
    }
}
