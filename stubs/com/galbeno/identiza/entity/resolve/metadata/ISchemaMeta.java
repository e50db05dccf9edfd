package com.galbeno.identiza.entity.resolve.metadata;

import com.galbeno.identiza.entity.resolve.types.MatchProcDefinition;
import com.galbeno.monster.db.Document;

import java.util.List;
import java.util.Map;

/**
 * Small working replacement for the maker's library:  the fuzzy schema of a collection
 * (tables, concept groups with their concepts and mappings, match rules and fuzzy indexes).
 */
public interface ISchemaMeta {
    String getName();
    boolean isAutoMatch();
    void setAutoMatch(boolean autoMatch);
    Document toDocument();

    List<ITable> getTables();
    ITable getTable(String tableName);
    void addTable(ITable table);
    void deleteTable(String tableName);

    List<IPurpose> getPurposes(String tableName);
    void addPurpose(IPurpose purpose);
    void deletePurpose(String purposeName);
    List<PurposeColumn> getPurposeColumns(String purposeName, String tableName);
    PurposeColumn getPurposeColumn(String column);
    void addPurposeColumn(PurposeColumn column);
    void deletePurposeColumn(String purposeName, String column);
    List<PurposeColumnMap> getPurposeColumnMaps(PurposeColumn column);
    List<PurposeColumnMap> getPurposeColumnMaps(String purposeName, String column, String tableName);
    void addPurposeColumnMap(PurposeColumnMap map);
    void deletePurposeColumnMap(PurposeColumnMap map);

    List<IRule> getRules(String concept);
    void addRule(IRule rule);
    void deleteMatchRule(long order);

    List<IIndex> getIndexes();
    IIndex getIndex(String indexName);
    void addIndex(IIndex index);
    void deleteIndex(String indexName);

    List<PurposeColumn> getIndexConcepts(IIndex index);
    List<MatchProcDefinition> getMatchProcs(String indexName, String instance, String variant);
    Map<String, Document> getMatchTypes();
}
