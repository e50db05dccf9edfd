/*
 * Declares the operations a collection implementation must provide and holds the in-memory query
 * matcher they share. filter(Document, Document) walks a filter's keys: $or and $and recurse on
 * each sub-filter, and every other key projects a path out of the document and hands its value to
 * matchValue. matchValue tries, in order, a regex, an operator document, a scan of array elements,
 * numeric equality and plain equality. The stream overload applies the same test lazily to each
 * document of a stream.
 */
package com.galbeno.monster.db;

import com.galbeno.identiza.entity.resolve.metadata.IIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The collection calls shared by the global Collection, a node's CollectionLocal and
 * CollectionRemote, and the query matcher they all use.
 */
public interface ICollection {

    /**
     * True when doc satisfies filter. $or and $and take lists of filters; any other key is a
     * path whose value is matched by a Pattern, a Document of $ operators or a plain value.
     */
    static boolean filter(Document doc, Document filter) {
        // A null filter matches every document.
        if (filter == null) {
            return true;
        }
        // Every key must hold for a match, so the keys of one filter are ANDed; e.g. {"a":1,"b":2}
        // rejects a document with a:1 and b:3.
        for (Object k : filter.keySet()) {
            String key = (String) k;
            Object cond = filter.get(key);
            if (key.equals("$or") || key.equals("$and")) {
                // Both any and all are computed in one loop so it serves both operators; every
                // sub-filter is evaluated, with no early exit.
                boolean any = false;
                boolean all = true;
                // cond must be a List, and each element is wrapped as a Document filter. An empty
                // list leaves any false and all true, so {"$or":[]} rejects every document while
                // {"$and":[]} keeps it.
                for (Object sub : (List) cond) {
                    boolean ok = filter(doc, new Document(sub));
                    any |= ok;
                    all &= ok;
                }
                // $or fails when no sub-filter matched, and $and fails when at least one did not.
                if (key.equals("$or") ? !any : !all) {
                    return false;
                }
            } else if (!matchValue(doc.getProjection(key), cond)) {
                // Any other key is a path read through getProjection, so nested fields can be
                // tested; the first failing key ends the test.
                return false;
            }
        }
        return true;
    }

    /**
     * Checks one value against one condition; the first branch whose kind of condition applies
     * decides the result.
     */
    private static boolean matchValue(Object value, Object cond) {
        // A Pattern passes when it is found anywhere in the value's string form, so /ab/ matches
        // "cab"; a null value never matches a pattern.
        if (cond instanceof Pattern) {
            return value != null && ((Pattern) cond).matcher(value.toString()).find();
        }
        // Treated as operators only when the map is non-empty and every key starts with "$". A
        // mixed map such as {"$gt":5,"x":1}, or an empty map, falls through to plain equality.
        if (cond instanceof Map && !((Map) cond).isEmpty() && ((Map<?, ?>) cond).keySet().stream().allMatch(o -> o.toString().startsWith("$"))) {
            for (Object op : ((Map) cond).keySet()) {
                try {
                    // Each operator is evaluated by Document.translateFn$ against a document
                    // holding the value under "value". Only a Boolean true passes, so a
                    // non-boolean or null result fails, as does any exception. For example,
                    // {"$gt":5,"$lt":10} needs both operators to be true.
                    if (!Boolean.TRUE.equals(Document.translateFn$((String) op, ((Map) cond).get(op), new Document("value", value)))) {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        }
        // An array value matches a non-array condition when any element does, tested recursively,
        // so {"tags":"x"} matches tags ["w","x"] and an empty array never matches. A List
        // condition skips this step and is compared with the whole array.
        if (value instanceof List && !(cond instanceof List)) {
            for (Object item : (List) value) {
                if (matchValue(item, cond)) {
                    return true;
                }
            }
            return false;
        }
        // Numbers compare by their double values, so Integer 3 equals Long 3 or Double 3.0, which
        // equals() on the boxed types would reject.
        if (value instanceof Number && cond instanceof Number) {
            return ((Number) value).doubleValue() == ((Number) cond).doubleValue();
        }
        // A null condition matches only a null value; otherwise equals decides.
        return value == null ? cond == null : value.equals(cond);
    }

    /** The documents of in that filter(doc, def) keeps. */
    static Stream<Document> filter(Document def, Stream<Document> in, Document options) {
        // Each document is tested only as the returned stream is consumed.
        return in.filter(doc -> filter(doc, def));
    }

    void addTrigger(String name);
    /**
     * In the two-list overloads the input documents come first and the pipeline second.
     */
    Stream<Document> aggregate(List<Document> aggregatePipeline);
    Stream<Document> aggregate(List<Document> aggregatePipeline, Document options);
    Stream<Document> aggregate(List<Document> in, List<Document> aggregatePipeline);
    Document aggregateMetadata(List<Document> aggregatePipeline);
    Document aggregateMetadata(List<Document> in, List<Document> aggregatePipeline);
    DBCursor aggregateTasks(ArrayList<Document> pipeline);
    /**
     * Methods shaped (argument, Stream<Document> in, Document options) are pipeline stages that
     * turn an input stream into an output stream.
     */
    Stream<Document> analyse(Document asDocument, Stream<Document> in, Document options);
    Stream<Document> arrf(Document asDocument, Stream<Document> in, Document options);
    Stream<Document> between(Document asDocument, Stream<Document> in, Document options);
    Stream<Document> bucket(Document bucketDef, Stream<Document> in, Document options);
    Stream<Document> classifierBuild(Document asDocument, Stream<Document> in, Document options);
    Stream<Document> classifierPredict(Document asDocument, Stream<Document> in, Document options);
    Stream<Document> classifierTree(Document asDocument, Stream<Document> in, Document options);
    Stream<Document> cluster(Document query, Stream<Document> in, Document options);
    Stream<Document> coerce(Document asDocument, Stream<Document> in, Document options);
    Stream<Document> compare(Document asDocument, Stream<Document> in, Document options);
    Document conceptCount(String indexName);
    Stream<Document> count(Document asDocument, Stream<Document> in, Document options);
    /**
     * This count takes a query and returns a number, unlike the count stage above, which returns a
     * stream.
     */
    long count(Document query);
    void createIndex(Document fields);
    void createIndex(Document fields, Document options);
    void createUniqueIndex(Document fields);
    void deleteConcept(String group, String name);
    void deleteConceptGroup(String name);
    void deleteConceptMapping(Document option);
    void deleteFuzzyIndex(String def);
    int deleteMany(Document query);
    void deleteMatchRule(long order);
    Document deleteOne(Document query);
    void deleteRelationships(Document doc);
    void deleteTable(String table);
    void deleteTasks(Document doc);
    void disconnect() throws Exception;
    <TResult> Iterable<TResult> distinct(String fieldName, Class<TResult> resultClass);
    <TResult> Iterable<TResult> distinctRelationship(String fieldName, Class<TResult> resultClass);
    void drop();
    void dropIndex(String indexName);
    Stream evaluate(Document asDocument, Stream<Document> in, Document options);
    /**
     * Takes raw command text together with the caller's user and session.
     */
    DBCursor executeCommand(String cmdString, User user, Session session);
    DBCursor find(Document filter);
    DBCursor find(Document filter, Document explainPlan);
    DBCursor find();
    DBCursor findFuzzy(Document query);
    DBCursor findFuzzy(String query);
    Document findOneAndDelete(Document query);
    Document findOneAndReplace(Document doc, Document newDoc);
    Document findOneAndReplace(Document doc, Document newDoc, Document options);
    Document findOneAndUpdate(Document filter, Document amendments, Document options);
    Document findOneAndUpdate(Document query, Document newDoc);
    DBCursor findRelationships(Document filter);
    Stream<Document> findStream(Document query);
    DBCursor findTasks(Document filter);
    Stream<Document> first(Document asDocument, Stream<Document> in, Document options);
    Document fuzzyMatch(Document doc, List<IIndex> indexes);
    Stream<Document> fuzzyMatch(Document asDocument, Stream<Document> in, Document options);
    Stream<Document> fuzzySearch(String string, Stream<Document> in, Document options);
    DBCursor getBooks();
    Database getDatabase();
    Document getDefinition();
    Stream<Document> getDeltas();
    Document getDocument(Object id);
    DBCursor getFlow(String flowname);
    DBCursor getFlows();
    Document getIndexPrefixSubMap(String indexName, String key, boolean inclusive);
    DBCursor getMatchTypes();
    Stream<Document> getNodes();
    Stream<Document> getRelated(Document asDocument, Stream<Document> in, Document options);
    Map<Integer,ICollection> getReplicaConnections();
    Document getStandardised(String indexName, String id);
    Document getTable(String name);
    String getTrigger();
    Stream<Document> group(Document query, Stream<Document> in, Document options);
    int insertMany(List<Document> listRecs);
    Document insertOne(Document doc);
    Stream<Document> join(Document object, Stream<Document> in, Document options);
    Document keyCount(String indexName);
    Stream<Document> last(Document asDocument, Stream<Document> in, Document options);
    Stream<Document> limit(long limit, Stream<Document> in, Document options);
    DBCursor listIndexes();
    Stream<Document> lookup(Document object, Stream<Document> in, Document options);
    Stream<Document> match(Document asDocument, Stream<Document> in, Document options);
    Stream<Document> minus(Document object, Stream<Document> in, Document options);
    Stream<Document> out(String target, Stream<Document> in, Document options);
    DBCursor peekQueue();
    Stream<Document> project(Document asDocument, Stream<Document> in, Document options);
    void rebuildIndex(String name);
    Stream<Document> rematch(Document asDocument, Stream<Document> in, Document options);
    void removeFuzzy();
    void resolveTask(Document doc);
    Document save(Document docIn);
    void saveConcept(Document concept);
    void saveConceptGroup(Document option);
    void saveConceptMapping(Document option);
    void saveFuzzyIndex(Document option);
    void saveFuzzyIndexes(List<Document> indexes);
    int saveMany(List<Document> docs);
    void saveMatchRule(Document option);
    void saveMatchRules(List<Document> matchRules);
    Document saveRelationship(Document query);
    void saveTable(Document table);
    Document saveTask(Document task);
    Stream<Document> script(Document scriptStatements, Stream<Document> in, Document stageoptions);
    void setAutoMatch(boolean autoMatch);
    void setExplaining(boolean explaining);
    Stream<Document> skip(long number, Stream<Document> in, Document options);
    Stream<Document> sort(Document asDocument, Stream<Document> in, Document options);
    Stream<Document> spinOut(Document asDocument, Stream<Document> in, Document options);
    /**
     * Returns the documents each step kept, keyed by a document describing that step.
     */
    Map<Document, List<Document>> split(List<Document> splitter, Stream<Document> in, Document options);
    Stream<Document> task(Document query, Stream<Document> in, Document options);
    DBCursor traverseTop(Document query, String through);
    Stream unwind(Document query, Stream<Document> in, Document options);
    void updateDefinition(Document def);
    void updateDelta(Document def);
    int updateMany(Document query, Document newDoc);
    int updateMany(Document query, Document newDoc, Document options);
    Document updateOne(Document query, Document newDoc);
    Document updateOne(Document query, Document newDoc, Document options);
    Document updateRelationship(Document query, Document update, Document options);
    Document updateTask(String id, Document doc);
    Stream<Document> validate(String options, Stream<Document> in, Document globalOptions);
    Stream<Document> writeRel(Document options, Stream<Document> in, Document globalOptions);
}
