package com.galbeno.identiza.wordlist;

import com.galbeno.monster.db.Document;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small working replacement for the maker's library: the rule sets by purpose. On disk a rule set
 * map is a folder holding one <purpose>.json per purpose, a JSON array of rule documents; as a
 * Document it is {"<purpose>": [rule documents]}.
 */
public class RuleSetMap extends ConcurrentHashMap<String, RuleSet> {
    private static final long serialVersionUID = 1L;

    // the rule set of a purpose not held yet starts empty, so rules can be merged into it
    @Override
    public RuleSet get(Object purpose) {
        RuleSet set = super.get(purpose);
        if (set == null && purpose instanceof String) {
            putIfAbsent((String) purpose, new RuleSet((String) purpose));
            set = super.get(purpose);
        }
        return set;
    }

    // held, not made by get (ConcurrentHashMap's own containsKey goes through get)
    @Override
    public boolean containsKey(Object purpose) {
        return super.get(purpose) != null;
    }

    public static RuleSetMap readMap(String path) {
        RuleSetMap map = new RuleSetMap();
        File[] files = new File(path).listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) {
            for (File f : files) {
                try {
                    String purpose = f.getName().substring(0, f.getName().length() - 5);
                    map.put(purpose, toRuleSet(purpose, readRules(f)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    // writes each purpose to <path>/<purpose>.json and removes the files of purposes not held
    public static void writeMap(String path, RuleSetMap map) {
        File dir = new File(path);
        dir.mkdirs();
        File[] old = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (old != null) {
            for (File f : old) {
                if (!map.containsKey(f.getName().substring(0, f.getName().length() - 5)))
                    f.delete();
            }
        }
        for (Map.Entry<String, RuleSet> e : map.entrySet()) {
            StringBuilder sb = new StringBuilder("[");
            for (Document rule : all(e.getValue(), e.getKey())) {
                sb.append(sb.length() > 1 ? ",\n" : "").append(rule.toJson());
            }
            try {
                Files.write(new File(dir, e.getKey() + ".json").toPath(), sb.append("]").toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static RuleSetMap toMap(Document doc) {
        RuleSetMap map = new RuleSetMap();
        for (Object purpose : doc.keySet()) {
            List<Document> rules = new ArrayList<>();
            for (Object o : doc.getList((String) purpose)) {
                if (o instanceof Map)
                    rules.add(new Document((Map<String, Object>) o));
            }
            map.put((String) purpose, toRuleSet((String) purpose, rules));
        }
        return map;
    }

    public Document toDocument() {
        Document doc = new Document();
        for (Map.Entry<String, RuleSet> e : entrySet())
            doc.append(e.getKey(), all(e.getValue(), e.getKey()));
        return doc;
    }

    static List<Document> readRules(File f) throws IOException {
        List<Document> rules = new ArrayList<>();
        JsonArray array = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement e : array) {
            rules.add(new Document(e.getAsJsonObject()));
        }
        return rules;
    }

    private static RuleSet toRuleSet(String purpose, List<Document> rules) {
        RuleSet set = new RuleSet(purpose);
        RuleSet.updateRuleSet(set, rules.iterator());
        return set;
    }

    private static List<Document> all(RuleSet set, String purpose) {
        List<Document> rules = set.toDocuments(purpose, false);
        rules.addAll(set.toDocuments(purpose, true));
        return rules;
    }
}
