/*
 * Talks to one node over a single Thrift socket and session, turning Java calls into JSON command
 * documents and the cursors the node answers into lists of Documents. Every call passes through
 * call, send and command. call numbers the arguments, send runs the command and reads its cursor
 * to the end, and command retries once on a fresh session when the first attempt fails. Stage
 * methods wrap their argument as a one-stage pipeline and send any input documents along with it.
 * The socket, session and connected flag are shared by all calls, which the synchronized methods
 * serialise.
 */
package com.galbeno.monster.db;

import com.galbeno.identiza.entity.resolve.metadata.IIndex;
import com.galbeno.identiza.wordlist.RuleSetMap;
import com.galbeno.monster.thrift.Connection;
import com.galbeno.monster.thrift.InvalidOperation;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;

/**
 * Java client of a node. Each call is sent as {"MethodName": name, "1": arg1, ...} to the
 * node's Container (no database), a Database (no collection) or a collection (remoteView picks
 * the node's CollectionLocal instead of the global Collection), and the documents of the cursor
 * it answers are read back. A node that is down or has dropped the session gives empty results
 * and isConnected() false until reconnect().
 */
public class MonsterClient {

    /**
     * Read on every collection call; useDatabase clears collection.
     */
    public String database;
    public String collection;

    private String host;
    private int port;
    private String user;
    private String password;
    /**
     * Sent with every command, so once set it applies to all later calls.
     */
    private boolean remoteView = false;
    /**
     * False until a session is granted, and cleared when a call fails. While false, send returns
     * empty lists without contacting the node until reconnect succeeds.
     */
    private boolean connected = false;
    /**
     * The node's session id; -1 when none is held.
     */
    private long session = -1;
    private TSocket transport;
    private Connection.Client connection;

    /**
     * Leaves the client unconnected with no host; clone fills in the settings before reconnecting.
     */
    public MonsterClient() {
    }

    /**
     * Connects as guest to a replica-set entry "host:port"; a node that is down leaves the
     * client unconnected.
     */
    public MonsterClient(String hostAndPort) {
        // With no port part, hp has one element and port 0 is passed, which connect turns into
        // 27018; e.g. "db1" connects to db1:27018. A non-numeric port throws NumberFormatException
        // out of the constructor.
        String[] hp = hostAndPort.split(":");
        try {
            connect(hp[0], hp.length > 1 ? Integer.parseInt(hp[1].trim()) : 0, "guest", "guest");
        } catch (TException e) {
            // The failure is only printed; the client stays unconnected and its calls return empty
            // results.
            System.out.println("Node " + hostAndPort + " is not available: " + e);
        }
    }

    /**
     * Opens a session on the node, port 0 meaning 27018. Throws when the node cannot be reached
     * or refuses the user.
     */
    public synchronized void connect(String host, int port, String user, String password) throws TException {
        // Releasing any previous session and socket first lets connect run again on the same
        // client, as reconnect does.
        disconnect();
        // The settings are stored before the socket opens, so reconnect can retry with them even
        // if this attempt fails.
        this.host = host;
        this.port = port == 0 ? 27018 : port;
        this.user = user;
        this.password = password;
        transport = new TSocket(host, this.port);
        // open throws when the node is unreachable, leaving connected false from the disconnect
        // above.
        transport.open();
        connection = new Connection.Client(new TBinaryProtocol(transport));
        session = connection.connect(user, password);
        // The node answers -1 when it refuses the user; the socket is then closed and the refusal
        // is thrown as InvalidOperation.
        connected = session != -1;
        if (!connected) {
            transport.close();
            throw new InvalidOperation("Failed to authenticate user " + user);
        }
    }

    public boolean reconnect() {
        try {
            // Retries with the host, port and credentials of the last connect attempt; the result
            // tells whether a session is now open, and a failure is printed rather than thrown.
            connect(host, port, user, password);
        } catch (TException e) {
            System.out.println("Reconnect to " + host + ":" + port + " failed: " + e);
        }
        return connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void disconnect() {
        try {
            // closeConnection is attempted only while a session is held; a TException is ignored
            // so that the socket still gets closed.
            if (connected) connection.closeConnection(session);
        } catch (TException e) {
            // the node has already dropped the session or is gone
        }
        if (transport != null) transport.close();
        connected = false;
    }

    /** A client of its own, with its own session, on the same node and collection. */
    @Override
    public MonsterClient clone() {
        // The copy shares no socket or session with this client. reconnect opens new ones, and if
        // that fails the copy is returned unconnected.
        MonsterClient c = new MonsterClient();
        c.database = database;
        c.collection = collection;
        c.remoteView = remoteView;
        c.host = host;
        c.port = port;
        c.user = user;
        c.password = password;
        c.reconnect();
        return c;
    }

    // Sends one call and reads every document of the cursor it answers.
    private synchronized List<Document> call(String db, String coll, String method, Object... args) {
        // Arguments are keyed by position from "1"; e.g. coll("find", q, o) sends
        // {"MethodName":"find","1":q,"2":o}. A call with no arguments sends only MethodName.
        Document cmd = new Document("MethodName", method);
        for (int i = 0; i < args.length; i++) {
            cmd.append((i + 1) + "", args[i]);
        }
        return send(db, coll, cmd.toJson());
    }

    private synchronized List<Document> send(String db, String coll, String json) {
        List<Document> out = new ArrayList<>();
        // While unconnected nothing is sent and the caller gets an empty list, which one, num and
        // getNodeNum turn into null, 0 and -1.
        if (!connected) return out;
        try {
            long cursor = command(db, coll, json);
            // -1 from command means even a fresh session failed; the client is marked unconnected
            // so later calls skip the node until reconnect.
            if (cursor == -1) {
                connected = false;
                return out;
            }
            read(session, cursor, out);
            // The cursor is closed only after it has been read to the end; a TException while
            // reading skips the close and marks the client unconnected.
            connection.closeCursor(session, cursor);
        } catch (TException e) {
            System.out.println("Node " + host + ":" + port + " failed: " + e);
            connected = false;
        }
        return out;
    }

    // a session the node dropped (idle for a minute), or a node that is up again, gets a new session and the call once more
    private long command(String db, String coll, String json) throws TException {
        try {
            // A -1 cursor and a thrown TException both lead to the single retry below.
            long cursor = connection.command(session, db, coll, json, remoteView);
            if (cursor != -1) return cursor;
        } catch (TException e) {
            System.out.println("Node " + host + ":" + port + " failed: " + e);
        }
        // The retry uses the new session id set by reconnect, and a failure here is thrown to
        // send; if reconnect fails, -1 is returned without a retry.
        return reconnect() ? connection.command(session, db, coll, json, remoteView) : -1;
    }

    /**
     * The session is a parameter rather than the session field so that remoteGetStream can read a
     * cursor belonging to another session.
     */
    private void read(long conn, long cursor, List<Document> out) throws TException {
        ByteBuffer buf;
        // Reads until the node answers an empty buffer; each non-empty buffer holds a JSON array
        // of documents.
        while ((buf = connection.cursorNext(conn, cursor, 1000)).remaining() > 0) {
            byte[] bytes = new byte[buf.remaining()];
            buf.get(bytes);
            // The array text is wrapped as the value of "l" in an object, parsed, and the list
            // under "l" is appended; e.g. [{"a":1},{"a":2}] adds two Documents. new String(bytes)
            // decodes with the platform default charset.
            out.addAll((List<Document>) Document.parse("{\"l\":" + new String(bytes) + "}").get("l"));
        }
    }

    /**
     * coll, db and node differ only in scope: db sends a null collection, and node sends a null
     * database and collection.
     */
    private List<Document> coll(String method, Object... args) {
        return call(database, collection, method, args);
    }

    private List<Document> db(String method, Object... args) {
        return call(database, null, method, args);
    }

    private List<Document> node(String method, Object... args) {
        return call(null, null, method, args);
    }

    private static Document one(List<Document> docs) {
        // Null when the call gave nothing, including when the node could not be reached.
        return docs.isEmpty() ? null : docs.get(0);
    }

    private static long num(List<Document> docs) {
        // Takes a numeric "Number" field from the first document, so [{"Number":5}] gives 5; no
        // documents, or a missing or non-numeric field, give 0.
        return docs.isEmpty() || !(docs.get(0).get("Number") instanceof Number) ? 0 : ((Number) docs.get(0).get("Number")).longValue();
    }

    // A pipeline stage over in, run by the node's aggregate as {"$name": arg, "options": options}.
    private Stream<Document> stage(String name, Object arg, Stream<Document> in, Document options) {
        Document st = new Document("$" + name, arg);
        // With null options the stage carries no "options" key.
        if (options != null) st.append("options", options);
        List<Document> pipeline = Collections.singletonList(st);
        // A non-null in is collected in full here and sent with the call, and with a null in only
        // the pipeline is sent. Either way the whole result is read before the stream is returned.
        return (in == null ? coll("aggregate", pipeline) : coll("aggregate", in.collect(Collectors.toList()), pipeline)).stream();
    }

    // node, database and session settings

    public void useDatabase(String name) {
        // Collection calls then send a null collection until useCollection is called.
        database = name;
        collection = null;
    }

    public void useCollection(String name) {
        collection = name;
    }

    public void setRemoteView(boolean remoteView) {
        this.remoteView = remoteView;
    }

    public void createDatabase(String name) {
        // The new database becomes current once it has been created.
        node("createDatabase", name);
        useDatabase(name);
    }

    public void createCollection(Document collDoc) {
        db("createCollection", collDoc);
        // The new collection becomes current under the value of the document's "Name" field.
        collection = collDoc.getString("Name");
    }

    /** A collection split between the nodes by the hash of the hashKey field. */
    public void createCollection(String name, String hashKey) {
        db("createCollection", name, hashKey);
        collection = name;
    }

    /** A collection split between the nodes by ranges: a filter per node number. */
    public void createCollection(String name, Document ranges) {
        db("createCollection", name, ranges);
        collection = name;
    }

    public void dropCollection() {
        db("dropCollection", collection);
    }

    public void setScriptCode(String code) {
        db("setScriptCode", code);
    }

    public void setScriptPath(String path) {
        db("setScriptPath", path);
    }

    public void createFuzzyCollection(String name, Document definition) {
        db("createFuzzyCollection", name, definition);
        collection = name;
    }

    /** Names (under weka.classifiers) of the classifiers that can draw their model. */
    public List<String> listClassifiers() {
        // Each answer document carries one name under "value".
        return node("listClassifiers").stream().map(d -> d.getString("value")).collect(Collectors.toList());
    }

    public void updateDelta(Document filter) {
        coll("updateDelta", filter);
    }

    public void setRuleSet(RuleSetMap map) {
        node("setRuleSet", map.toDocument());
    }

    public int getNodeNum() {
        List<Document> r = node("getNodeNum");
        // -1 when the node gave no answer; an answer without a numeric "Number" gives 0.
        return r.isEmpty() ? -1 : (int) num(r);
    }

    /** Sends the command text as it is, to the current database and collection. */
    public DBCursor executeCommand(String command, User user, Session session) {
        // Unlike every other call, the text is sent as it is, not wrapped in a MethodName
        // document.
        return new DBCursor(send(database, collection, command));
    }

    // collection calls

    public void createIndex(Document fields, Document options) {
        coll("createIndex", fields, options);
    }

    public void createIndex(Document fields) {
        coll("createIndex", fields);
    }

    public DBCursor find(Document query) {
        return new DBCursor(coll("find", query));
    }

    public DBCursor find() {
        return new DBCursor(coll("find"));
    }

    public DBCursor find(Document query, Document options) {
        return new DBCursor(coll("find", query, options));
    }

    public Stream<Document> findStream(Document query) {
        return coll("findStream", query).stream();
    }

    public DBCursor findFuzzy(Document query) {
        return new DBCursor(coll("findFuzzy", query));
    }

    public DBCursor findFuzzy(String query) {
        return new DBCursor(coll("findFuzzy", query));
    }

    public Document save(Document doc) {
        return one(coll("save", doc));
    }

    public Document insertOne(Document doc) {
        return one(coll("insertOne", doc));
    }

    public long count(Document query) {
        return num(coll("count", query));
    }

    public Document findOneAndReplace(Document query, Document newDoc, Document options) {
        return one(coll("findOneAndReplace", query, newDoc, options));
    }

    public Document findOneAndReplace(Document query, Document newDoc) {
        return one(coll("findOneAndReplace", query, newDoc));
    }

    public Document findOneAndUpdate(Document query, Document newDoc) {
        return one(coll("findOneAndUpdate", query, newDoc));
    }

    public Document findOneAndUpdate(Document query, Document newDoc, Document options) {
        return one(coll("findOneAndUpdate", query, newDoc, options));
    }

    public Document updateOne(Document query, Document newDoc) {
        return one(coll("updateOne", query, newDoc));
    }

    public Document updateOne(Document query, Document newDoc, Document options) {
        return one(coll("updateOne", query, newDoc, options));
    }

    public int updateMany(Document query, Document newDoc, Document options) {
        return (int) num(coll("updateMany", query, newDoc, options));
    }

    public int insertMany(List<Document> docs) {
        return (int) num(coll("insertMany", docs));
    }

    public int saveMany(List<Document> docs) {
        return (int) num(coll("saveMany", docs));
    }

    public Document findOneAndDelete(Document query) {
        return one(coll("findOneAndDelete", query));
    }

    public Document deleteOne(Document query) {
        return one(coll("deleteOne", query));
    }

    public int deleteMany(Document query) {
        return (int) num(coll("deleteMany", query));
    }

    public Document getDocument(Object id) {
        return one(coll("getDocument", id));
    }

    /** The values the field takes in the documents of find(), gathered here. */
    public <TResult> Iterable<TResult> distinct(String fieldName, Class<TResult> resultClass) {
        Set<TResult> set = new HashSet<>();
        // Reads the whole collection with an unfiltered find and collects the values on the
        // client. The HashSet drops duplicates, keeps no order, and holds null at most once if
        // some projection yields null.
        for (Document doc : coll("find")) {
            set.add((TResult) doc.getProjection(fieldName));
        }
        return set;
    }

    public void drop() {
        coll("drop");
    }

    public void setExplaining(boolean explain) {
        coll("setExplaining", explain);
    }

    public DBCursor listIndexes() {
        return new DBCursor(coll("listIndexes"));
    }

    public void rebuildIndex(String name) {
        coll("rebuildIndex", name);
    }

    public void dropIndex(String name) {
        coll("dropIndex", name);
    }

    public Stream<Document> aggregate(List<Document> pipeline, Document options) {
        return coll("aggregate", pipeline, options).stream();
    }

    public Stream<Document> aggregate(List<Document> pipeline) {
        return coll("aggregate", pipeline).stream();
    }

    public Stream<Document> aggregate(List<Document> in, List<Document> pipeline) {
        return coll("aggregate", in, pipeline).stream();
    }

    public Document aggregateMetadata(List<Document> in, List<Document> pipeline) {
        return one(coll("aggregateMetadata", in, pipeline));
    }

    public Document aggregateMetadata(List<Document> pipeline) {
        return one(coll("aggregateMetadata", pipeline));
    }

    public Document getIndexPrefixSubMap(String indexName, String key, boolean inclusive) {
        return one(coll("getIndexPrefixSubMap", indexName, key, inclusive));
    }

    public Document keyCount(String indexName) {
        return one(coll("keyCount", indexName));
    }

    public Document conceptCount(String indexName) {
        return one(coll("conceptCount", indexName));
    }

    public Document getStandardised(String indexName, String indexValue) {
        return one(coll("getStandardised", indexName, indexValue));
    }

    public Document getTable(String name) {
        return one(coll("getTable", name));
    }

    public void saveTable(Document table) {
        coll("saveTable", table);
    }

    public void deleteTable(String table) {
        coll("deleteTable", table);
    }

    public void setAutoMatch(boolean autoMatch) {
        coll("setAutoMatch", autoMatch);
    }

    public void saveConceptGroup(Document group) {
        coll("saveConceptGroup", group);
    }

    public void deleteConceptGroup(String name) {
        coll("deleteConceptGroup", name);
    }

    public void saveConcept(Document concept) {
        coll("saveConcept", concept);
    }

    public void deleteConcept(String group, String name) {
        coll("deleteConcept", group, name);
    }

    public void saveConceptMapping(Document mapping) {
        coll("saveConceptMapping", mapping);
    }

    public void deleteConceptMapping(Document mapping) {
        coll("deleteConceptMapping", mapping);
    }

    public void saveMatchRule(Document rule) {
        coll("saveMatchRule", rule);
    }

    public void saveMatchRules(List<Document> rules) {
        coll("saveMatchRules", rules);
    }

    public void deleteMatchRule(long order) {
        coll("deleteMatchRule", order);
    }

    public void saveFuzzyIndex(Document index) {
        coll("saveFuzzyIndex", index);
    }

    public void saveFuzzyIndexes(List<Document> indexes) {
        coll("saveFuzzyIndexes", indexes);
    }

    public void deleteFuzzyIndex(String name) {
        coll("deleteFuzzyIndex", name);
    }

    public void removeFuzzy() {
        coll("removeFuzzy");
    }

    public void addTrigger(String name) {
        coll("addTrigger", name);
    }

    public DBCursor getMatchTypes() {
        return new DBCursor(coll("getMatchTypes"));
    }

    public DBCursor getFlows() {
        return new DBCursor(coll("getFlows"));
    }

    public DBCursor getBooks() {
        return new DBCursor(coll("getBooks"));
    }

    public DBCursor getFlow(String name) {
        return new DBCursor(coll("getFlow", name));
    }

    public DBCursor findRelationships(Document query) {
        return new DBCursor(coll("findRelationships", query));
    }

    public DBCursor findTasks(Document query) {
        return new DBCursor(coll("findTasks", query));
    }

    public Document saveRelationship(Document rel) {
        return one(coll("saveRelationship", rel));
    }

    public Document updateRelationship(Document query, Document update, Document options) {
        return one(coll("updateRelationship", query, update, options));
    }

    public Document saveTask(Document task) {
        return one(coll("saveTask", task));
    }

    public void resolveTask(Document task) {
        coll("resolveTask", task);
    }

    public DBCursor aggregateTasks(ArrayList<Document> pipeline) {
        return new DBCursor(coll("aggregateTasks", pipeline));
    }

    public Document updateTask(String id, Document doc) {
        return one(coll("updateTask", id, doc));
    }

    public DBCursor peekQueue() {
        return new DBCursor(coll("peekQueue"));
    }

    public void deleteTasks(Document query) {
        coll("deleteTasks", query);
    }

    public Stream<Document> getDeltas() {
        return coll("getDeltas").stream();
    }

    /** The documents of in each step's filter keeps, keyed by the step's pipeline and options. */
    public Map<Document, List<Document>> split(List<Document> steps, Stream<Document> in, Document options) {
        // in is collected once, so every step filters the same full list.
        List<Document> docs = in.collect(Collectors.toList());
        Map<Document, List<Document>> ret = new HashMap<>();
        for (Object o : steps) {
            // Each step arrives as a Map and is copied into a Document to read its keys.
            Document step = new Document((Map) o);
            // A step without "pipeline" gets an empty list, and one without "filter" gets an empty
            // filter document. Every key pairs the step's pipeline with the shared options.
            Document key = new Document("pipeline", step.containsKey("pipeline") ? step.getList("pipeline") : new ArrayList<>()).append("options", options);
            Document filter = step.containsKey("filter") ? step.getAsDocument("filter") : new Document();
            // Each step costs one $filter stage call to the node and sends all the documents
            // again.
            ret.put(key, stage("filter", filter, docs.stream(), options).collect(Collectors.toList()));
        }
        return ret;
    }

    /** The doc's matches under each index, run as a $fuzzy stage per index; null when none. */
    public Document fuzzyMatch(Document doc, List<IIndex> indexes) {
        List<Object> matches = new ArrayList<>();
        for (IIndex index : indexes) {
            // One $fuzzy stage per index, each sending only doc; the "Matches" list of the first
            // result is appended.
            Document r = one(stage("fuzzy", new Document("Index", index.getIndexName()), Stream.of(doc), null).collect(Collectors.toList()));
            if (r != null && r.get("Matches") != null) matches.addAll((List) r.get("Matches"));
        }
        // Count is the total over all indexes, so 2 matches under one index and 1 under another
        // give Count 3. With no indexes or no matches the result is null.
        return matches.isEmpty() ? null : new Document("_id", doc.getString("_id")).append("Matches", matches).append("Count", matches.size());
    }

    /**
     * Runs the filter on the node over in: in is handed over as a stream cursor of this node,
     * which the other node reads back with remoteGetStream.
     */
    public Stream<Document> match(Document filter, Stream<Document> in, Document options) {
        // With no input stream the filter runs as a plain findStream.
        if (in == null) return findStream(filter);
        // The handler is the static one of the DBServer in this process and is null until
        // DBServer.run has started.
        ConnectionHandler handler = DBServer.getHandler();
        try {
            // A local session, opened with this client's user and password, owns the cursor for
            // the length of the call.
            long conn = handler.connect(user, password);
            // in is read here first: feeding it from the cursor's own thread could need this client's lock
            long cursor = handler.addCursor(conn, new DBCursor(in.collect(Collectors.toList()).stream()), "match");
            // The node gets the filter, this process's node number, the local session and cursor
            // ids, and the options. The call blocks until the remote answer has been read, so the
            // local cursor stays open while the other node reads it.
            List<Document> out = coll("match", filter, (long) DBServer.getNodeNum(), conn, cursor, options);
            // The local session is closed only after the answer; when connect or addCursor throws,
            // the result is an empty stream.
            handler.closeConnection(conn);
            return out.stream();
        } catch (TException e) {
            System.out.println("match on node " + host + ":" + port + " failed: " + e);
            return Stream.empty();
        }
    }

    /** Reads the cursor of another session of this client's node until it is empty. */
    public synchronized Stream<Document> remoteGetStream(long connectionId, long cursorId) {
        List<Document> out = new ArrayList<>();
        try {
            // Reads with this client's Thrift connection but the given session and cursor, and
            // does not close the cursor; while unconnected the result is empty.
            if (connected) read(connectionId, cursorId, out);
        } catch (TException e) {
            System.out.println("Node " + host + ":" + port + " failed: " + e);
            connected = false;
        }
        return out.stream();
    }

    // pipeline stages, under the stage names AggregateIterable gives them

    public Stream<Document> analyse(Document query, Stream<Document> in, Document options) {
        // The node's stage name is spelled "analyze".
        return stage("analyze", query, in, options);
    }

    public Stream<Document> limit(long number, Stream<Document> in, Document options) {
        return stage("limit", number, in, options);
    }

    public Stream<Document> skip(long number, Stream<Document> in, Document options) {
        return stage("skip", number, in, options);
    }

    public Stream<Document> lookup(Document query, Stream<Document> in, Document options) {
        return stage("lookup", query, in, options);
    }

    public Stream<Document> join(Document query, Stream<Document> in, Document options) {
        return stage("join", query, in, options);
    }

    public Stream<Document> minus(Document query, Stream<Document> in, Document options) {
        return stage("minus", query, in, options);
    }

    public Stream<Document> group(Document query, Stream<Document> in, Document options) {
        return stage("group", query, in, options);
    }

    /**
     * The target name itself is the stage argument.
     */
    public Stream<Document> out(String name, Stream<Document> in, Document options) {
        return stage("out", name, in, options);
    }

    public Stream<Document> sort(Document query, Stream<Document> in, Document options) {
        return stage("sort", query, in, options);
    }

    public Stream<Document> bucket(Document query, Stream<Document> in, Document options) {
        return stage("bucket", query, in, options);
    }

    public Stream<Document> fuzzySearch(String text, Stream<Document> in, Document options) {
        return stage("fuzzySearch", text, in, options);
    }

    public Stream<Document> fuzzyMatch(Document query, Stream<Document> in, Document options) {
        return stage("fuzzy", query, in, options);
    }

    public Stream<Document> unwind(Document query, Stream<Document> in, Document options) {
        return stage("unwind", query, in, options);
    }

    public Stream<Document> spinOut(Document query, Stream<Document> in, Document options) {
        return stage("spinOut", query, in, options);
    }

    public Stream<Document> getRelated(Document query, Stream<Document> in, Document options) {
        return stage("getRelated", query, in, options);
    }

    public Stream<Document> rematch(Document query, Stream<Document> in, Document options) {
        return stage("rematch", query, in, options);
    }

    public Stream<Document> classifierBuild(Document query, Stream<Document> in, Document options) {
        return stage("classifierBuild", query, in, options);
    }

    public Stream<Document> classifierPredict(Document query, Stream<Document> in, Document options) {
        return stage("classifierPredict", query, in, options);
    }

    public Stream<Document> arrf(Document query, Stream<Document> in, Document options) {
        return stage("arrf", query, in, options);
    }

    public Stream<Document> classifierTree(Document query, Stream<Document> in, Document options) {
        return stage("classifierTree", query, in, options);
    }

    public Stream<Document> coerce(Document query, Stream<Document> in, Document options) {
        return stage("coerce", query, in, options);
    }

    public Stream<Document> compare(Document query, Stream<Document> in, Document options) {
        return stage("compare", query, in, options);
    }

    public Stream<Document> count(Document query, Stream<Document> in, Document options) {
        return stage("count", query, in, options);
    }

    public Stream<Document> first(Document query, Stream<Document> in, Document options) {
        return stage("first", query, in, options);
    }

    public Stream<Document> last(Document query, Stream<Document> in, Document options) {
        return stage("last", query, in, options);
    }

    public Stream<Document> between(Document query, Stream<Document> in, Document options) {
        return stage("between", query, in, options);
    }

    public Stream<Document> cluster(Document query, Stream<Document> in, Document options) {
        return stage("cluster", query, in, options);
    }

    public Stream<Document> project(Document query, Stream<Document> in, Document options) {
        return stage("project", query, in, options);
    }

    public Stream<Document> evaluate(Document query, Stream<Document> in, Document options) {
        return stage("evaluate", query, in, options);
    }

    public Stream<Document> writeRel(Document query, Stream<Document> in, Document options) {
        return stage("writeRel", query, in, options);
    }

    /**
     * The type string itself is the stage argument.
     */
    public Stream<Document> validate(String type, Stream<Document> in, Document options) {
        return stage("validate", type, in, options);
    }

    public Stream<Document> task(Document query, Stream<Document> in, Document options) {
        return stage("task", query, in, options);
    }

    /** The mappings run by the node's $applyType stage, with metadata beside them. */
    public Stream<Document> script(Document mappings, Stream<Document> in, Document metadata) {
        // options is passed as null, so the stage has no "options" key and is sent as
        // {"$applyType":{"mappings":m,"metadata":md}}.
        return stage("applyType", new Document("mappings", mappings).append("metadata", metadata), in, null);
    }
}
