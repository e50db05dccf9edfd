package com.galbeno.identiza.entity.resolve.metadata;

import com.galbeno.identiza.entity.resolve.types.MatchProc;
import com.galbeno.identiza.entity.resolve.types.MatchProcDefinition;
import com.galbeno.monster.db.Document;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Small working replacement for the maker's library: the fuzzy schema of a collection. Its fields
 * are the format of the collection's "Definition" document:
 * {"name":..,"autoMatch":false,"tables":[..],"purposes":[..],"rules":[..],"indexes":[..]}, with
 * the parts as Table, Purpose, Rule and Index describe. Tables and concepts are found by name.
 */
public class SchemaMeta implements ISchemaMeta {
    private String name;
    private boolean autoMatch;
    private List<Table> tables = new ArrayList<>();
    private List<Purpose> purposes = new ArrayList<>();
    private List<Rule> rules = new ArrayList<>();
    private List<Index> indexes = new ArrayList<>();

    // a null definition gives an empty schema
    public static SchemaMeta createSchemaMeta(Document definition) {
        SchemaMeta s = definition == null ? new SchemaMeta() : new Gson().fromJson(definition.toJson(), SchemaMeta.class);
        for (Purpose p : s.purposes)
            s.fillNames(p);
        return s;
    }

    public synchronized Document toDocument() {
        return Document.parse(new Gson().toJson(this));
    }

    public String getName() {
        return name;
    }

    public boolean isAutoMatch() {
        return autoMatch;
    }

    public void setAutoMatch(boolean autoMatch) {
        this.autoMatch = autoMatch;
    }

    public synchronized List<ITable> getTables() {
        return new ArrayList<>(tables);
    }

    public synchronized ITable getTable(String tableName) {
        for (Table t : tables) {
            if (t.getTableName() != null && t.getTableName().equalsIgnoreCase(tableName))
                return t;
        }
        return null;
    }

    public synchronized void addTable(ITable table) {
        deleteTable(table.getTableName());
        tables.add((Table) table);
    }

    public synchronized void deleteTable(String tableName) {
        tables.removeIf(t -> t.getTableName() != null && t.getTableName().equalsIgnoreCase(tableName));
    }

    // the concept groups with a concept mapped from the table
    public synchronized List<IPurpose> getPurposes(String tableName) {
        List<IPurpose> out = new ArrayList<>();
        for (Purpose p : purposes) {
            if (!getPurposeColumns(p.getPurposeName(), tableName).isEmpty())
                out.add(p);
        }
        return out;
    }

    public synchronized void addPurpose(IPurpose purpose) {
        deletePurpose(purpose.getPurposeName());
        fillNames((Purpose) purpose);
        purposes.add((Purpose) purpose);
    }

    public synchronized void deletePurpose(String purposeName) {
        purposes.removeIf(p -> p.getPurposeName() != null && p.getPurposeName().equals(purposeName));
    }

    // the group's concepts mapped from the table
    public synchronized List<PurposeColumn> getPurposeColumns(String purposeName, String tableName) {
        List<PurposeColumn> out = new ArrayList<>();
        Purpose p = purpose(purposeName);
        if (p != null) {
            for (PurposeColumn pc : p.getPurposeColumns()) {
                if (!getPurposeColumnMaps(purposeName, pc.getColumn(), tableName).isEmpty())
                    out.add(pc);
            }
        }
        return out;
    }

    public synchronized PurposeColumn getPurposeColumn(String column) {
        for (Purpose p : purposes) {
            for (PurposeColumn pc : p.getPurposeColumns()) {
                if (pc.getColumn() != null && pc.getColumn().equals(column))
                    return pc;
            }
        }
        return null;
    }

    // a concept of a group not held yet creates the group
    public synchronized void addPurposeColumn(PurposeColumn column) {
        Purpose p = purpose(column.getPurposeName());
        if (p == null) {
            p = new Purpose(column.getPurposeName());
            purposes.add(p);
        }
        p.getPurposeColumns().removeIf(pc -> pc.getColumn() != null && pc.getColumn().equals(column.getColumn()));
        column.setPurposeName(p.getPurposeName());
        p.getPurposeColumns().add(column);
    }

    public synchronized void deletePurposeColumn(String purposeName, String column) {
        Purpose p = purpose(purposeName);
        if (p != null)
            p.getPurposeColumns().removeIf(pc -> pc.getColumn() != null && pc.getColumn().equals(column));
    }

    // the mappings of the concept held under the group and name the given one has
    public synchronized List<PurposeColumnMap> getPurposeColumnMaps(PurposeColumn column) {
        PurposeColumn pc = column.getPurposeName() == null ? null : concept(column.getPurposeName(), column.getColumn());
        return pc == null ? new ArrayList<>() : new ArrayList<>(pc.getPurposeColumnMaps());
    }

    public synchronized List<PurposeColumnMap> getPurposeColumnMaps(String purposeName, String column, String tableName) {
        List<PurposeColumnMap> out = new ArrayList<>();
        PurposeColumn pc = concept(purposeName, column);
        if (pc != null) {
            for (PurposeColumnMap m : pc.getPurposeColumnMaps()) {
                if (m.getTableName() != null && m.getTableName().equalsIgnoreCase(tableName))
                    out.add(m);
            }
        }
        return out;
    }

    // a mapping names its concept by purposeName and column; one for an unknown concept is dropped
    public synchronized void addPurposeColumnMap(PurposeColumnMap map) {
        PurposeColumn pc = concept(map.getPurposeName(), map.getColumn());
        if (pc != null) {
            pc.getPurposeColumnMaps().removeIf(m -> m.sameAs(map));
            map.setConcept(pc.getPurposeName(), pc.getColumn());
            pc.getPurposeColumnMaps().add(map);
        }
    }

    public synchronized void deletePurposeColumnMap(PurposeColumnMap map) {
        PurposeColumn pc = concept(map.getPurposeName(), map.getColumn());
        if (pc != null)
            pc.getPurposeColumnMaps().removeIf(m -> m.sameAs(map));
    }

    // the rules by order; with a concept, only the rules comparing it
    public synchronized List<IRule> getRules(String concept) {
        List<IRule> out = new ArrayList<>();
        for (Rule r : rules) {
            if (concept == null || r.getConcepts().contains(concept))
                out.add(r);
        }
        out.sort(Comparator.comparingLong(IRule::getOrder));
        return out;
    }

    public synchronized void addRule(IRule rule) {
        deleteMatchRule(rule.getOrder());
        rules.add((Rule) rule);
    }

    public synchronized void deleteMatchRule(long order) {
        rules.removeIf(r -> r.getOrder() == order);
    }

    public synchronized List<IIndex> getIndexes() {
        return new ArrayList<>(indexes);
    }

    public synchronized IIndex getIndex(String indexName) {
        for (Index i : indexes) {
            if (i.getIndexName() != null && i.getIndexName().equals(indexName))
                return i;
        }
        return null;
    }

    public synchronized void addIndex(IIndex index) {
        deleteIndex(index.getIndexName());
        indexes.add((Index) index);
    }

    public synchronized void deleteIndex(String indexName) {
        indexes.removeIf(i -> i.getIndexName() != null && i.getIndexName().equals(indexName));
    }

    // one procedure per concept the index keys on (instance and variant select nothing here)
    public synchronized List<MatchProcDefinition> getMatchProcs(String indexName, String instance, String variant) {
        List<MatchProcDefinition> out = new ArrayList<>();
        IIndex index = getIndex(indexName);
        if (index != null) {
            for (PurposeColumn pc : getIndexConcepts(index)) {
                out.add(new MatchProcDefinition(pc.getColumn(), pc.getMatchType(), pc.getRulePurpose()));
            }
        }
        return out;
    }

    // the concepts an index keys on: those it names, or all when it names none
    public synchronized List<PurposeColumn> getIndexConcepts(IIndex index) {
        List<PurposeColumn> out = new ArrayList<>();
        for (Purpose p : purposes) {
            for (PurposeColumn pc : p.getPurposeColumns()) {
                if (index.getConcepts() == null || index.getConcepts().isEmpty() || index.getConcepts().contains(pc.getColumn()))
                    out.add(pc);
            }
        }
        return out;
    }

    public Map<String, Document> getMatchTypes() {
        return MatchProc.matchTypes();
    }

    private Purpose purpose(String purposeName) {
        for (Purpose p : purposes) {
            if (p.getPurposeName() != null && p.getPurposeName().equals(purposeName))
                return p;
        }
        return null;
    }

    // the concept of the group, or the concept of that name in any group when no group is given
    private PurposeColumn concept(String purposeName, String column) {
        if (purposeName == null)
            return getPurposeColumn(column);
        Purpose p = purpose(purposeName);
        if (p != null) {
            for (PurposeColumn pc : p.getPurposeColumns()) {
                if (pc.getColumn() != null && pc.getColumn().equals(column))
                    return pc;
            }
        }
        return null;
    }

    private void fillNames(Purpose p) {
        for (PurposeColumn pc : p.getPurposeColumns())
            pc.setPurposeName(p.getPurposeName());
    }
}
