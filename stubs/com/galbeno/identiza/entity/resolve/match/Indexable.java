package com.galbeno.identiza.entity.resolve.match;

import com.galbeno.identiza.db.INode;
import com.galbeno.identiza.entity.resolve.metadata.IIndex;
import com.galbeno.identiza.entity.resolve.metadata.IPurpose;
import com.galbeno.identiza.entity.resolve.metadata.IRule;
import com.galbeno.identiza.entity.resolve.metadata.ISchemaMeta;
import com.galbeno.identiza.entity.resolve.metadata.ITable;
import com.galbeno.identiza.entity.resolve.metadata.ITableColumn;
import com.galbeno.identiza.entity.resolve.metadata.PurposeColumn;
import com.galbeno.identiza.entity.resolve.types.MatchProc;
import com.galbeno.identiza.entity.resolve.types.MatchProcDefinition;
import com.galbeno.identiza.entity.resolve.types.MatchProcInterface;
import com.galbeno.identiza.entity.resolve.types.Standardized;
import com.galbeno.monster.db.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small working replacement for the maker's library: the base of the classes that index and match
 * records of a fuzzy schema. It gives a record's fuzzy index keys (the standardised words of the
 * index's concepts), scores two records by the schema's match rules and merges records.
 */
public class Indexable {

    protected ISchemaMeta schDoc;
    // index name -> catalog document {"Fields":[..],"Options":{..}}
    protected Map<String, Document> indexCatalogCache = new ConcurrentHashMap<>();
    // index name -> concept -> match procedure
    protected Map<String, Map<String, MatchProcInterface>> matchProcs = new ConcurrentHashMap<>();
    // the schema's match indexes
    protected List<IIndex> matchIndexes = new ArrayList<>();

    public void initialize(ISchemaMeta schema) {
        schDoc = schema;
        List<IIndex> match = new ArrayList<>();
        for (IIndex index : schema.getIndexes()) {
            if (index.isMatch())
                match.add(index);
            Map<String, MatchProcInterface> procs = new LinkedHashMap<>();
            for (MatchProcDefinition def : schema.getMatchProcs(index.getIndexName(), "" + index.getInstance(), ""))
                procs.put(def.getProcName(), def.build());
            matchProcs.put(index.getIndexName(), procs);
        }
        matchIndexes = match;
    }

    /**
     * The keys of a record for a fuzzy index: each standardised word of the index's concepts. The
     * record's "standardized" document is used when it has one, else it is standardised as a record
     * of the table. The last argument is part of the callers' signature and is not used.
     */
    public Collection<String> getMatchKeys(Document record, ITable table, IIndex index, boolean unused) {
        Set<String> keys = new LinkedHashSet<>();
        if (index == null || schDoc == null)
            return keys;
        Document std = standardised(record, table == null ? null : table.getTableName());
        for (PurposeColumn pc : schDoc.getIndexConcepts(index)) {
            for (Standardized s : MatchRule.deserialise(std.getList(pc.getColumn()))) {
                for (String w : s.getComparitorWords())
                    keys.add(w);
            }
        }
        return keys;
    }

    // the keys of a search text: its words standardised as each of the index's concepts would be
    public Collection<String> getMatchKeys(String text, IIndex index) {
        Set<String> keys = new LinkedHashSet<>();
        if (index == null || schDoc == null)
            return keys;
        for (PurposeColumn pc : schDoc.getIndexConcepts(index)) {
            List<String> tokens = INode.tokens(text, pc.popRuleSet().getRuleAnon());
            for (String w : pc.createMatchProc().standardise(text, tokens.toArray(new String[0])).getComparitorWords())
                keys.add(w);
        }
        return keys;
    }

    /**
     * Compares the records' standardised concepts (the best pair of values of each concept, by the
     * concept's match procedure). The first rule by order whose score (the mean of its concepts'
     * scores) reaches its lowScore gives the score, action and rule; without one the score is 0,
     * or for a search the mean score of the concepts the base record has.
     */
    public MatchRecordInterface calculateScore(Document base, Document other, boolean forSearch) {
        Document a = standardised(base, base.getString("Table"));
        Document b = standardised(other, other.getString("Table"));
        Document scores = new Document();
        Set<Object> concepts = new LinkedHashSet<>(a.keySet());
        concepts.addAll(b.keySet());
        for (Object c : concepts)
            scores.append((String) c, conceptScore(a.getList((String) c), b.getList((String) c)));
        if (schDoc != null) {
            for (IRule rule : schDoc.getRules(null)) {
                List<String> ruleConcepts = rule.getConcepts() == null || rule.getConcepts().isEmpty() ? new ArrayList(concepts) : rule.getConcepts();
                double sum = 0;
                for (String c : ruleConcepts)
                    sum += scores.containsKey(c) ? scores.getDouble(c) : 0;
                double score = ruleConcepts.isEmpty() ? 0 : sum / ruleConcepts.size();
                if (!ruleConcepts.isEmpty() && score >= rule.getLowScore())
                    return new MatchRule(score, rule, scores);
            }
        }
        double score = 0;
        if (forSearch && a.size() > 0) {
            for (Object c : a.keySet())
                score += scores.getDouble((String) c);
            score = score / a.size();
        }
        return new MatchRule(score, null, scores);
    }

    // the internal record with the fields only the external one has
    public Document applyInheritanceFrom(Document internal, Document external) {
        Document out = new Document((Map<String, Object>) internal.toMap());
        for (Object k : external.keySet()) {
            if (isEmpty(out.get(k)))
                out.put(k, external.get(k));
        }
        return out;
    }

    /**
     * The surviving record of a merge: the one with more filled fields (of the table's columns when
     * the table is known), the second on a tie, with its empty fields filled from the other.
     */
    public Document calcGoldenRec(Document a, Document b, String tableName) {
        ITable table = schDoc == null ? null : schDoc.getTable(tableName);
        Document survivor = filled(a, table) > filled(b, table) ? a : b;
        return applyInheritanceFrom(survivor, survivor == a ? b : a);
    }

    private static int filled(Document doc, ITable table) {
        int n = 0;
        if (table != null && !table.getColumns().isEmpty()) {
            for (ITableColumn col : table.getColumns())
                n += isEmpty(doc.getProjection(col.getColName())) ? 0 : 1;
        } else {
            for (Object k : doc.keySet())
                n += isEmpty(doc.get(k)) ? 0 : 1;
        }
        return n;
    }

    private static boolean isEmpty(Object v) {
        return v == null || (v instanceof String && ((String) v).isEmpty());
    }

    private static double conceptScore(List<?> x, List<?> y) {
        double best = 0;
        for (Standardized s : MatchRule.deserialise(x)) {
            MatchProcInterface proc = MatchProc.of(s.getMatchType());
            for (Standardized t : MatchRule.deserialise(y))
                best = Math.max(best, proc.compare(s, t));
        }
        return best;
    }

    /**
     * The record's "standardized" document, else the record standardised by the schema as a record
     * of the table (its "Table" field, or the given name): concept -> INode.serialize of its values.
     */
    protected Document standardised(Document record, String tableName) {
        Document std = record.getAsDocument("standardized");
        if (std != null || schDoc == null)
            return std == null ? new Document() : std;
        std = new Document();
        String table = record.getString("Table", tableName);
        for (IPurpose p : schDoc.getPurposes(table)) {
            for (PurposeColumn pc : schDoc.getPurposeColumns(p.getPurposeName(), table)) {
                Object[] words = INode.getWords(record, schDoc.getPurposeColumnMaps(pc.getPurposeName(), pc.getColumn(), table),
                        pc.popRuleSet().getRuleAnon(), new Date());
                MatchProcInterface proc = pc.createMatchProc();
                List<Standardized> sa = new ArrayList<>();
                for (ArrayList<String> tokens : (ArrayList<ArrayList<String>>) words[0])
                    sa.add(proc.standardise((String) words[1], tokens.toArray(new String[0])));
                if (!sa.isEmpty())
                    std.append(pc.getColumn(), INode.serialize(sa));
            }
        }
        return std;
    }
}
