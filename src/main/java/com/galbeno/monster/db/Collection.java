/*
 * Fans each collection operation out to every entry of replicaConnections, which holds the local
 * collection under this node's number and one remote collection per reachable replica address,
 * then merges the answers. Reads are unioned by _id, counts are summed or maxed by the local
 * replica type, and single-document writes return one of the replicas' results. Schema edits
 * (tables, concept groups, match rules, fuzzy indexes) change the lazily built schDoc and are
 * written back through updateDefinition, which stores the collection on the parent database and
 * pushes the new definition to every replica. Pipeline stages take a document stream and return a
 * new one, and fuzzy search and match look up index prefixes across replicas before scoring
 * candidates with the inherited calculateScore. The Weka stages convert document streams into JSON
 * instances, train classifiers with cross-validation and apply saved models.
 */
package com.galbeno.monster.db;

import com.galbeno.identiza.db.Node;
import com.galbeno.identiza.entity.resolve.match.Indexable;
import com.galbeno.identiza.entity.resolve.match.MatchRule;
import com.galbeno.identiza.entity.resolve.match.Matchable;
import com.galbeno.identiza.entity.resolve.metadata.IIndex;
import com.galbeno.identiza.entity.resolve.metadata.IRule;
import com.galbeno.identiza.entity.resolve.metadata.ISchemaMeta;
import com.galbeno.identiza.entity.resolve.metadata.ITable;
import com.galbeno.identiza.entity.resolve.metadata.ITableColumn;
import com.galbeno.identiza.entity.resolve.metadata.Index;
import com.galbeno.identiza.entity.resolve.metadata.Purpose;
import com.galbeno.identiza.entity.resolve.metadata.PurposeColumn;
import com.galbeno.identiza.entity.resolve.metadata.PurposeColumnMap;
import com.galbeno.identiza.entity.resolve.metadata.Rule;
import com.galbeno.identiza.entity.resolve.metadata.SchemaMeta;
import com.galbeno.identiza.entity.resolve.metadata.Table;
import com.galbeno.identiza.entity.resolve.types.Standardized;
import com.galbeno.identiza.metadata.IdentizaSettings;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.infinispan.commons.util.concurrent.ConcurrentHashSet;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.classifiers.evaluation.Evaluation;
import weka.classifiers.evaluation.NominalPrediction;
import weka.core.Drawable;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SerializedObject;
import weka.core.converters.JSONLoader;
import weka.core.json.JSONInstances;
import weka.core.json.JSONNode;

/**
 * The default top level implementer of Collection functionality
 */
public class Collection extends Indexable implements Serializable, ICollection, Matchable {
	private static final long serialVersionUID = -4586850884783086753L;
	/**
	 * Node number mapped to the collection that serves that node. The constructor puts the local
	 * collection in first, so a remote replica reporting the same number is refused rather than
	 * replacing it. HashMap iteration order is unspecified, which decides which result wins
	 * wherever a loop keeps the last or first answer.
	 */
	private Map<Integer, ICollection> replicaConnections = new HashMap<>();
	/**
	 * Replica addresses copied from the parent database; each becomes a client connection in the
	 * constructor.
	 */
	private List<String> replicaSet;
	private Database parent;
	/**
	 * The stored collection document. Its "Name", "Definition", "Delta" and "Trigger" entries are
	 * read and rewritten here, and the whole document is handed to the parent database on each
	 * change.
	 */
	private Document definition;
	/**
	 * Also registered in replicaConnections. Single-node questions such as listIndexes, getTable,
	 * the replica type and standardise go straight to it.
	 */
	private CollectionLocal localCollection;
	/**
	 * Set by setExplaining; while true, the public findFuzzy methods log their explain plan with
	 * the elapsed time.
	 */
	private boolean explaining = false;
	/**
	 * Transient, so it is not written when this object is serialized; only the findFuzzy wrappers
	 * log through it.
	 */
	private transient Logger logger = Logger.getAnonymousLogger();
	/**
	 * This node's number from the parent database, the key under which localCollection sits in
	 * replicaConnections.
	 */
	private int nodeNum;
	

	/**
	 * Leaves parent, definition, localCollection and the replica list null; only the field
	 * initialisers run.
	 */
	public Collection() {}

	/**
	 * Builds and registers the local collection first, so the duplicate check below refuses any
	 * remote that reports this node's number. A stored "Definition" is parsed into the inherited
	 * schDoc and its fuzzy indexes registered before any replica is contacted. Then one client and
	 * remote collection is made per replica address. An exception for one address prints its stack
	 * trace and moves on, so the collection still starts with fewer nodes. The initialised flag
	 * goes only to the remote collections; the local one is always built with false.
	 */
	public Collection(Database db, Document collDoc, boolean initialised) {
		this.parent = db;
		this.definition = collDoc;
		localCollection = new CollectionLocal(this, collDoc, false);
		
		nodeNum = parent.getNodeNum();
		replicaConnections.put(nodeNum, localCollection);
		
		if (collDoc.containsKey("Definition")) {
			schDoc = SchemaMeta.createSchemaMeta(collDoc.getAsDocument("Definition"));
			initialiseCollection();
		}
		
		if (parent.getReplicaSet() != null) {
			this.replicaSet = parent.getReplicaSet();
			
			if (replicaSet.size() > 0) {
				for (String r : replicaSet) {
					try {
						MonsterClient client = new MonsterClient(r);
						
						// The remote wrapper is built before the connection is checked; when the
						// client did not connect it is simply not added.
						CollectionRemote collection = new CollectionRemote(client, parent.getName(), collDoc, initialised);
						
						if (client.isConnected()) {
							// Two nodes answering with the same number would share one map key, so
							// the later one is reported and left out.
							if (!replicaConnections.containsKey(client.getNodeNum())) {
								replicaConnections.put(client.getNodeNum(), collection);
								System.out.println("Node #" + client.getNodeNum() + " is up!");
							}
							else {
								System.err.println("Node #" + client.getNodeNum() + " is already allocated, you need to change the -n settings on the node");
							}
						}
						else {
							System.err.println("Node #" + client.getNodeNum() + " is not available, restart it and this node afterwards");
						}
						
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Shorthand that passes initialised as true to the remote collections.
	 */
	public Collection(Database parent, Document collDoc) {
		this(parent, collDoc, true);
	}

	/**
	 * Builds schDoc on first use: from the stored "Definition" when present, otherwise from an
	 * empty document whose serialised form is appended to the definition so later reads find it.
	 * That append changes the in-memory definition only; it is stored with the next
	 * storeCollection call, which updateDefinition and addTrigger make.
	 */
	private ISchemaMeta getSchDoc() {
		if (schDoc == null) {
			if (definition.containsKey("Definition")) {
				schDoc = SchemaMeta.createSchemaMeta(definition.getAsDocument("Definition"));
			}
			else {
				schDoc = SchemaMeta.createSchemaMeta(new Document());
				definition.append("Definition", schDoc.toDocument());
			}
		}
		return schDoc;
	}

	/**
	 * Index changes go to every replica in turn, local one included; an exception from one replica
	 * ends the loop, so replicas later in map order are not changed.
	 */
	@Override
	public void createIndex(Document fields, Document options) {
		for (ICollection collection : replicaConnections.values()) {
			collection.createIndex(fields, options);
		}
	}

	@Override
	public void createUniqueIndex(Document fields) {
		for (ICollection collection : replicaConnections.values()) {
			collection.createUniqueIndex(fields);
		}
	}
	
	@Override
	public void createIndex(Document document) {
		for (ICollection collection : replicaConnections.values()) {
			collection.createIndex(document);
		}
	}
	
	/**
	 * Queries every replica in parallel and keys each hit by _id, so a document held on several
	 * replicas appears once; which replica's copy is kept is whichever put runs last. The
	 * ConcurrentHashMap is needed because the parallel stream writes from several threads, and it
	 * refuses null keys, so every returned document must carry an _id. Result order follows the
	 * map, not the replicas.
	 */
	@Override
	public DBCursor find(final Document filter) {
		ConcurrentHashMap<String, Document> set = new ConcurrentHashMap<String, Document>();
				
		replicaConnections.values().parallelStream().forEach(collection -> {
			collection.find(filter).stream().forEach(doc -> {
				if (doc != null) set.put(doc.getString("_id"), doc);
			});
		});
		
		return new DBCursor(set.values());
	}


	/**
	 * Unlike find, the replica streams are only concatenated: a document stored on several
	 * replicas appears once per replica, and no replica is queried until the returned stream is
	 * consumed.
	 */
	@Override
	public Stream<Document> findStream(Document filter) {
		return replicaConnections.values().stream()
		.map(collection -> collection.findStream(filter)).flatMap(s -> s);
	}

	/**
	 * Same union by _id as find(filter), over all documents of every replica.
	 */
	@Override
	public DBCursor find() {
		ConcurrentHashMap<String, Document> set = new ConcurrentHashMap<String, Document>();
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			collection.find().stream().forEach(doc -> {
				if (doc != null) set.put(doc.getString("_id"), doc);
			});
		});
		
		return new DBCursor(set.values());
	}
	
	/**
	 * A random UUID _id is assigned before the fan-out so every replica stores the document under
	 * the same key. The document is saved on each replica in the map's iteration order, and the
	 * one returned is the last replica's answer.
	 */
	@Override
	public Document save(Document doc) {
		if (!doc.containsKey("_id")) {
			String _id = UUID.randomUUID().toString();
			doc.append("_id", _id);
		}
		
		Document retdoc = null;
		
		for (Integer key : replicaConnections.keySet()) {
			ICollection collection = replicaConnections.get(key);
			retdoc = collection.save(doc);
		}
		
		return retdoc;
	}

	/**
	 * Same id assignment as save; returns the answer of the last replica the loop visits.
	 */
	@Override
	public Document insertOne(Document doc) {
		if (!doc.containsKey("_id")) {
			String _id = UUID.randomUUID().toString();
			doc.append("_id", _id);
		}
		
		Document retdoc = null;
		
		for (ICollection collection : replicaConnections.values()) {
			retdoc = collection.insertOne(doc);
		}
		
		return retdoc;
	}

	/**
	 * With exactly one replica its own count is returned; the parallel stream over one element
	 * just adds it to zero.
	 */
	@Override
	public long count(Document query) {
		
		if (replicaConnections.size() == 1) {
			final AtomicLong count = new AtomicLong(0);
			replicaConnections.values().parallelStream().forEach(collection -> {
				count.addAndGet(collection.count(query));
			});
		
			return count.get();
		}
		else {
			// With several replicas a copied document could be counted once per node, so the
			// filter runs through find, which keeps one document per _id, and the merged cursor is
			// counted.
			return find(query).count();
		}
	}

	/**
	 * When upsert is requested, a fresh UUID is put into options under "_id" before the fan-out,
	 * so every replica that inserts uses the same id; the caller's options document is changed by
	 * this. Results are keyed by _id, and the one returned is the first in the map's iteration,
	 * which is arbitrary when replicas returned different documents; null when no replica matched.
	 */
	@Override
	public Document findOneAndReplace(Document filter, Document replacement, Document options) {
		ConcurrentHashMap<String, Document> results = new ConcurrentHashMap<String, Document>();
		
		if (options.getBoolean("upsert",  false)) {
			options.append("_id", UUID.randomUUID().toString());
		}
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			Document result = collection.findOneAndReplace(filter, replacement, options);
			if (result != null) results.put(result.getString("_id"), result);
		});
		
		if (results.size() > 0) return results.values().iterator().next();
		return null;
	}

	/**
	 * Same merge as the three-argument form, without the shared upsert id.
	 */
	@Override
	public Document findOneAndReplace(Document filter, Document replacement) {
		ConcurrentHashMap<String, Document> results = new ConcurrentHashMap<String, Document>();
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			Document result = collection.findOneAndReplace(filter, replacement);
			if (result != null) {
				results.put(result.getString("_id"), result);
			}
		});
		
		if (results.size() > 0) return results.values().iterator().next();
		return null; 
	}

	/**
	 * Each replica applies the amendments to its match; one result is returned, or null when none
	 * matched.
	 */
	@Override
	public Document findOneAndUpdate(Document filter, Document amendments) {
		ConcurrentHashMap<String, Document> results = new ConcurrentHashMap<String, Document>();
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			Document result = collection.findOneAndUpdate(filter, amendments);
			if (result != null) {
				results.put(result.getString("_id"), result);
			}
		});
		
		if (results.size() > 0) return results.values().iterator().next();
		return null; 
	}

	/**
	 * Upsert gets the same shared "_id" in options as findOneAndReplace; the merge keeps one
	 * result per _id.
	 */
	@Override
	public Document findOneAndUpdate(Document filter, Document amendments, Document options) {
		ConcurrentHashMap<String, Document> results = new ConcurrentHashMap<String, Document>();
		
		if (options.getBoolean("upsert",  false)) {
			options.append("_id", UUID.randomUUID().toString());
		}
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			Document result = collection.findOneAndUpdate(filter, amendments, options);
			if (result != null) {
				results.put(result.getString("_id"), result);
			}
		});
		
		if (results.size() > 0) return results.values().iterator().next();
		return null; 
	}

	/**
	 * Same fan-out and merge as findOneAndUpdate.
	 */
	@Override
	public Document updateOne(Document filter, Document amendments) {
		ConcurrentHashMap<String, Document> results = new ConcurrentHashMap<String, Document>();
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			Document result = collection.updateOne(filter, amendments);
			if (result != null) {
				results.put(result.getString("_id"), result);
			}
		});
		
		if (results.size() > 0) return results.values().iterator().next();
		return null; 
	}

	/**
	 * Same shared upsert id and merge as the other options forms.
	 */
	@Override
	public Document updateOne(Document filter, Document amendments, Document options) {
		ConcurrentHashMap<String, Document> results = new ConcurrentHashMap<String, Document>();
		
		if (options.getBoolean("upsert",  false)) {
			options.append("_id", UUID.randomUUID().toString());
		}
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			Document result = collection.updateOne(filter, amendments, options);
			if (result != null) {
				results.put(result.getString("_id"), result);
			}
		});
		
		if (results.size() > 0) return results.values().iterator().next();
		return null; 
	}
	
	/**
	 * Each replica's count is folded in with accumulateAndGet: a Replicated collection keeps the
	 * largest per-node count (3 and 3 give 3), any other type adds them (3 and 2 give 5).
	 */
	@Override
	public int updateMany(Document filter, Document amendments, Document options) {
		AtomicInteger count = new AtomicInteger(0);
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			count.accumulateAndGet(collection.updateMany(filter, amendments,options), localCollection.getReplicaType() == ReplicaType.Replicated ? Math::max : Integer::sum);
		});
		
		return count.get(); 
	}
	

	/**
	 * Same max-or-sum merge, with an empty options document passed to each replica.
	 */
	@Override
	public int updateMany(Document filter, Document amendments) {
		AtomicInteger count = new AtomicInteger(0);
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			count.accumulateAndGet(collection.updateMany(filter, amendments, new Document()), localCollection.getReplicaType() == ReplicaType.Replicated ? Math::max : Integer::sum);
		});
		
		return count.get(); 
	}
	

	/**
	 * Ids are filled in before the fan-out so all replicas store the same records under the same
	 * ids; the count uses the max-or-sum rule of updateMany.
	 */
	@Override
	public int insertMany(List<Document> listRecs) {
		for (Document doc : listRecs) {
			if (!doc.containsKey("_id")) {
				String _id = UUID.randomUUID().toString();
				doc.append("_id", _id);
			}
		}
		
		AtomicInteger count = new AtomicInteger(0);
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			count.accumulateAndGet(collection.insertMany(listRecs), localCollection.getReplicaType() == ReplicaType.Replicated ? Math::max : Integer::sum);
		});
		
		return count.get(); 
	}
	
	/**
	 * Each replica deletes its first match; one deleted document is returned, or null.
	 */
	@Override
	public Document findOneAndDelete(Document filter) {
		ConcurrentHashMap<String, Document> results = new ConcurrentHashMap<String, Document>();
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			Document result = collection.findOneAndDelete(filter);
			if (result != null) {
				results.put(result.getString("_id"), result);
			}
		});
		
		if (results.size() > 0) return results.values().iterator().next();
		return null; 
	}

	/**
	 * Runs findOneAndDelete on every replica, so it returns a deleted document, not a count.
	 */
	@Override
	public Document deleteOne(Document filter) {
		ConcurrentHashMap<String, Document> results = new ConcurrentHashMap<String, Document>();
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			Document result = collection.findOneAndDelete(filter);
			if (result != null) {
				results.put(result.getString("_id"), result);
			}
		});
		
		if (results.size() > 0) return results.values().iterator().next();
		return null; 
	}
	
	/**
	 * Counts merge like updateMany's: the largest per-node count for a Replicated collection,
	 * otherwise the sum.
	 */
	@Override
	public int deleteMany(Document filter) {
		AtomicInteger count = new AtomicInteger(0);
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			count.accumulateAndGet(collection.deleteMany(filter), localCollection.getReplicaType() == ReplicaType.Replicated ? Math::max : Integer::sum);
		});
		
		// An empty filter removes every document, so when fuzzy metadata exists the companion
		// relationship and task collections are emptied as well.
		if (filter.keySet().size() == 0 && schDoc != null) {
			getRelCollection().deleteMany(new Document());
			getTaskCollection().deleteMany(new Document());
		}
		
		return count.get(); 
	}

	protected String getName() {
		return this.getDefinition().getString("Name");
	}
	
	/**
	 * Companion collections are named from this collection's name plus "_RELS" or "_TASKS"; the
	 * cast needs the database to return this class, otherwise a ClassCastException is thrown.
	 */
	protected Collection getRelCollection() {
		return (Collection) getDatabase().getRelCollection(this.getDefinition().getString("Name")+"_RELS");
	}
	
	protected Collection getTaskCollection() {
		return (Collection) getDatabase().getTaskCollection(this.getDefinition().getString("Name")+"_TASKS");
	}
	
	/**
	 * Runs the aggregation pipeline over this collection
	 * @param pipeline
	 */
	@Override
	public Stream<Document> aggregate(List<Document> pipeline, Document options) {
		return new AggregateIterable(this, pipeline, options).evaluateStream();
	}

	@Override
	public Stream<Document> aggregate(List<Document> pipeline) {
		return new AggregateIterable(this, pipeline, new Document()).evaluateStream();
	}
	
	/**
	 * Runs the aggregation pipeline over the given input documents
	 * @param pipeline
	 */
	@Override
	public Stream<Document> aggregate(List<Document> in, List<Document> pipeline) {
		return new AggregateIterable(this, in , pipeline, new Document()).evaluateStream();
	}
	
	/**
	 * Builds the same pipeline over the given documents but returns the pipeline's metadata
	 * instead of its results.
	 */
	@Override
	public Document aggregateMetadata(List<Document> in, List<Document> pipeline) {
		return new AggregateIterable(this, in , pipeline, new Document()).getMetadata();
	}

	@Override
	public Document aggregateMetadata(List<Document> pipeline) {
		return new AggregateIterable(this, pipeline, new Document()).getMetadata();
	}

	/**
	 * Answered by the local collection only; remote replicas are not asked.
	 */
	@Override
	public DBCursor listIndexes() {
		return localCollection.listIndexes();
	}

	/**
	 * Rebuilds the named index on every replica in map order.
	 */
	@Override
	public void rebuildIndex(String name) {
		for (ICollection collection : replicaConnections.values()) {
			collection.rebuildIndex(name);
		}
	}

	@Override
	public void dropIndex(String name) {
		for (ICollection collection : replicaConnections.values()) {
			collection.dropIndex(name);
		}
	}

	/* (non-Javadoc)
	 * @see com.galbeno.monster.db.ICollection#saveMany(java.util.List)
	 */
	@Override
	public int saveMany(final List<Document> records) {
		boolean isreplicated = (localCollection.getReplicaType() == ReplicaType.Replicated);
		
		for (Document doc : records) {
			if (!doc.containsKey("_id")) {
				Object _id = UUID.randomUUID().toString();
				doc.append("_id", _id);
			}
		}
		
		AtomicInteger count = new AtomicInteger(0);
		
		replicaConnections.keySet().parallelStream().forEach(collectionID -> {
			ICollection collection = replicaConnections.get(collectionID);
			int inc = collection.saveMany(records);
			
			// A non-replicated collection adds the per-replica counts; a Replicated one keeps
			// whichever replica's count is set last.
			if (!isreplicated) {
				count.addAndGet(inc);
			}
			else {
				count.set(inc);
			}
		});
		
		return count.get();
	}

	/**
	 * Replicas are disconnected in map order; an exception stops the loop and leaves later
	 * replicas connected.
	 */
	@Override
	public void disconnect() throws Exception {
		for (ICollection collection : replicaConnections.values()) {
			collection.disconnect();
		}
	}

	/**
	 * The flag is kept here for findFuzzy and also passed to each replica.
	 */
	@Override
	public void setExplaining(boolean explain) {
		
		this.explaining  = explain;
		for (ICollection collection : replicaConnections.values()) {
			collection.setExplaining(explain);
		}
	}

	@Override
	public DBCursor find(final Document filter, final Document explain) {
		ConcurrentHashMap<String, Document> set = new ConcurrentHashMap<String, Document>();
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			collection.find(filter, explain).stream().forEach(doc -> {
				if (doc != null) set.put(doc.getString("_id"), doc);
			});
		});
		
		return new DBCursor(set.values());
	}

	/**
	 * Runs the command text through Container and prints a timing line only when it took over ten
	 * seconds.
	 */
	@Override
	public DBCursor executeCommand(String command, User user, Session session) {
		long start = System.currentTimeMillis();
		DBCursor ret = Container.executeCommand(this, command, user, session);
		
		if ((System.currentTimeMillis()-start) > 10000) {
			String c = command;
			
			// Long command text is cut to its first 37 characters plus "...", so the printed text
			// is at most 40 characters; a 50-character command shows as 37 characters and three
			// dots.
			if (c.length() > 40) {
				c = c.substring(0,37)+"...";
			}
			
			System.out.println("Command ("+c+") completed in "+(System.currentTimeMillis()-start)+"ms");
		}
		return ret;
	}

	/**
	 * Drops the collection on every replica in map order.
	 */
	@Override
	public void drop() {
		for (ICollection collection : replicaConnections.values()) {
			collection.drop();
		}
	}

	/**
	 * Values from all replicas go into one HashSet, so values equal under equals collapse into one
	 * and the result has no defined order.
	 */
	@Override
	public <TResult> Iterable<TResult> distinct(String fieldName, Class<TResult> resultClass) {
		HashSet<TResult> set = new HashSet<TResult>();
		
		for ( ICollection collection : replicaConnections.values() ) {
			Iterator<TResult> it = collection.distinct(fieldName, resultClass).iterator();
			
			while (it.hasNext()) {
				set.add(it.next());
			}
		}
		
		return set;
	}

	@Override
	public <TResult> Iterable<TResult> distinctRelationship(String fieldName, Class<TResult> resultClass) {
		HashSet<TResult> set = new HashSet<TResult>();
		
		for ( ICollection collection : replicaConnections.values() ) {
			Iterator<TResult> it = collection.distinctRelationship(fieldName, resultClass).iterator();
			
			while (it.hasNext()) {
				set.add(it.next());
			}
		}
		
		return set;
	}

	/**
	 * Asks every replica in parallel and returns any one non-null answer, or null when no replica
	 * has an entry.
	 */
	@Override
	public Document getStandardised(String indexName,String id) {
		ConcurrentHashSet<Document> set = new ConcurrentHashSet<Document>();
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			Document interim = collection.getStandardised(indexName, id);
			
			if (interim != null) set.add(interim);
		});
		
		if (set.size() > 0) return set.iterator().next();
		
		return null;
	}

	/**
	 * Merges every replica's key-to-pointer entries into one document; the same key from several
	 * replicas leaves a single value.
	 */
	@Override
	public Document getIndexPrefixSubMap(String indexName, String key, boolean inclusive) {
		final Document set = new Document();
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			Document interim = collection.getIndexPrefixSubMap(indexName, key, inclusive);
			
			set.putAll(interim);
		});
		
		return set;
	}

	/**
	 * Returns a non-null document from any replica that has the pointer, or null when none does.
	 */
	@Override
	public Document getDocument(Object pointer) {
		Optional<Document> ret = replicaConnections.values().parallelStream()
		.map(collection -> collection.getDocument(pointer)).filter(f -> f!= null).findFirst();
		
		if (ret.isPresent()) return ret.get();
		return null;
	}

	/**
	 * For a Replicated collection only the local counts are returned. Otherwise each replica's
	 * key-to-count document is collected and counts for the same key are added; the values must be
	 * Longs, since each is cast to long. Example: {A:2} from one node and {A:3, B:1} from another
	 * give {A:5, B:1}.
	 */
	@Override
	public Document keyCount(String indexName) {
		ConcurrentHashSet<Document> mapout = new ConcurrentHashSet<Document>();
		
		if (localCollection.getReplicaType() == ReplicaType.Replicated) {
			return localCollection.keyCount(indexName);
		}
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			Document nodeCounts = collection.keyCount(indexName);
			if (nodeCounts != null) mapout.add(nodeCounts);
		});
		
		Document out = new Document();
		for (Document in : mapout) {
			for (Object inKey : in.keySet()) {
				if (out.containsKey(inKey)) {
					out.put(inKey, (long) out.get(inKey) + (long)in.get(inKey));
				}
				else {
					out.put(inKey, in.get(inKey));
				}
			}
		}
		
		return out;
	}

	/**
	 * Same merge as keyCount, for concept counts; a Replicated collection again answers from the
	 * local node alone.
	 */
	@Override
	public Document conceptCount(String indexName) {
		ConcurrentHashSet<Document> mapout = new ConcurrentHashSet<Document>();
		
		if (localCollection.getReplicaType() == ReplicaType.Replicated) {
			return localCollection.conceptCount(indexName);
		}
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			mapout.add(collection.conceptCount(indexName));
		});
		
		Document out = new Document();
		for (Document in : mapout) {
			for (Object inKey : in.keySet()) {
				if (out.containsKey(inKey)) {
					out.put(inKey, (long) out.get(inKey) + (long)in.get(inKey));
				}
				else {
					out.put(inKey, in.get(inKey));
				}
			}
		}
		
		return out;
	}
	
	
	/**
	 * Exposes the node-local collection that also sits in replicaConnections under this node's
	 * number.
	 */
	public ICollection getLocalCollection() {
		return this.localCollection;
	}

	/**
	 * The replicas save the table first; then the table is added to the schema here and the whole
	 * schema written back, which pushes the definition to every replica again through
	 * updateDefinition.
	 */
	@Override
	public void saveTable(Document def) {
		for (ICollection collection : replicaConnections.values()) {
			collection.saveTable(def);
		}
		
		getSchDoc().addTable(def.toObject(Table.class));
		updateDefinition(getSchDoc().toDocument());
		
	}

	/**
	 * Does nothing until fuzzy metadata exists. Inside the loop the schema flag is set and the
	 * definition stored and pushed once per replica, so with three replicas it is written three
	 * times.
	 */
	@Override
	public void setAutoMatch(boolean autoMatch) {
		if (schDoc != null) {
			for (ICollection collection : replicaConnections.values()) {
				collection.setAutoMatch(autoMatch);
				getSchDoc().setAutoMatch(autoMatch);
				updateDefinition(getSchDoc().toDocument());
				
			}
		}
	}
	
	/**
	 * The definition is stored on the parent database before the replicas are told about the
	 * trigger.
	 */
	@Override
	public void addTrigger(String name) {
		this.definition.append("Trigger", name);
		
		parent.storeCollection(this.getCollectionName(), this);
		
		for (ICollection collection : replicaConnections.values()) {
			collection.addTrigger(name);
		}
	}
	
	public String getCollectionName() {
		return this.definition.getString("Name");
	}
	
	/**
	 * A null document removes the "Definition" entry; removeFuzzy relies on this. The collection
	 * is stored on the parent database before each replica receives the same document, so the
	 * stored definition already holds the change if a replica call then throws.
	 */
	@Override
	public void updateDefinition(Document doc) {
		if (doc != null) {
			this.definition.append("Definition", doc);
		}
		else {
			this.definition.remove("Definition");
		}
		parent.storeCollection(this.getCollectionName(), this);
		
		for (ICollection collection : replicaConnections.values()) {
			collection.updateDefinition(doc);
		}
	}

	/**
	 * Same store-then-push order as updateDefinition, for the "Delta" entry.
	 */
	@Override
	public void updateDelta(Document doc) {
		if (doc != null) {
			this.definition.append("Delta", doc);
		}
		else {
			this.definition.remove("Delta");
		}
		parent.storeCollection(this.getCollectionName(), this);
		
		for (ICollection collection : replicaConnections.values()) {
			collection.updateDelta(doc);
		}
	}
	

	/**
	 * Removes the table from the schema and writes the whole schema back.
	 */
	@Override
	public void deleteTable(String def) {
		
		getSchDoc().deleteTable(def);
		updateDefinition(getSchDoc().toDocument());
		}

	/**
	 * Adds the concept group, then walks its "purposeColumns" entries, which arrive as Maps and
	 * are wrapped in Documents before conversion. Each column is used only to find its existing
	 * column maps; the column itself is not added to the schema here. The schema is written back
	 * once at the end.
	 */
	@Override
	public void saveConceptGroup(Document def) {
		ISchemaMeta schd = getSchDoc();
		
		schd.addPurpose(def.toObject(Purpose.class));
		
		for (Object o : def.getList("purposeColumns")) {
			Document d = new Document((Map<String, Object>) o);
			PurposeColumn pc = d.toObject(PurposeColumn.class);
			
			// A non-empty "purposeColumnMaps" list replaces all existing maps of the column, an
			// empty list removes them, and a missing key leaves them unchanged.
			if (d.containsKey("purposeColumnMaps")) {
				if (d.getList("purposeColumnMaps").size() > 0) {
					List<PurposeColumnMap> pcms = schd.getPurposeColumnMaps(pc);
					for (PurposeColumnMap pcm : pcms) {
						schd.deletePurposeColumnMap(pcm);
					}
					
					for (Object oo : d.getList("purposeColumnMaps")) {
						Document dd = new Document((Map<String, Object>) oo);
						schd.addPurposeColumnMap(dd.toObject(PurposeColumnMap.class));
					}
				}
				else {
					List<PurposeColumnMap> pcms = schd.getPurposeColumnMaps(pc);
					for (PurposeColumnMap pcm : pcms) {
						schd.deletePurposeColumnMap(pcm);
					}
				}
			}
		}
		
		updateDefinition(schd.toDocument());
		
	}

	/**
	 * Removes the concept group by name and writes the schema back.
	 */
	@Override
	public void deleteConceptGroup(String def) {
		
		getSchDoc().deletePurpose(def);
		updateDefinition(getSchDoc().toDocument());
		}

	/**
	 * Each concept, mapping, rule and fuzzy-index edit below changes schDoc and then writes the
	 * whole schema back through updateDefinition.
	 */
	@Override
	public void saveConcept(Document def) {
		getSchDoc().addPurposeColumn(def.toObject(PurposeColumn.class));
		
		updateDefinition(getSchDoc().toDocument());
		
	}

	@Override
	public void deleteConcept(String group, String purposeColumn) {
		
		getSchDoc().deletePurposeColumn(group, purposeColumn);
		updateDefinition(getSchDoc().toDocument());
		
	}

	@Override
	public void saveConceptMapping(Document def) {
		getSchDoc().addPurposeColumnMap(def.toObject(PurposeColumnMap.class));
		
		updateDefinition(getSchDoc().toDocument());
		
	}

	@Override
	public void deleteConceptMapping(Document def) {
		getSchDoc().deletePurposeColumnMap(def.toObject(PurposeColumnMap.class));
		
		updateDefinition(getSchDoc().toDocument());
		
	}

	@Override
	public void saveMatchRule(Document def) {
		getSchDoc().addRule(def.toObject(Rule.class));
		
		updateDefinition(getSchDoc().toDocument());
		
	}

	/**
	 * Replaces the whole rule set: every existing rule is deleted by its order number, each given
	 * definition is added, and the schema is written back once.
	 */
	@Override
	public void saveMatchRules(List<Document> defs) {
		ISchemaMeta schema = getSchDoc();
		
		for (IRule rule : schema.getRules(null)) {
			schema.deleteMatchRule(rule.getOrder());
		}
		
		for (Document def : defs) {
			schema.addRule(def.toObject(Rule.class));
		}
		
		updateDefinition(schema.toDocument());
		
	}

	@Override
	public void deleteMatchRule(long order) {
		getSchDoc().deleteMatchRule(order);
		updateDefinition(getSchDoc().toDocument());
		
	}

	@Override
	public void saveFuzzyIndex(Document def) {
		getSchDoc().addIndex(def.toObject(Index.class));
		
		updateDefinition(getSchDoc().toDocument());
		
	}

	/**
	 * Replaces all fuzzy indexes the way saveMatchRules replaces rules, deleting each existing
	 * index by name.
	 */
	@Override
	public void saveFuzzyIndexes(List<Document> def) {
		ISchemaMeta schema = getSchDoc();
		
		for (IIndex i : schema.getIndexes()) {
			schema.deleteIndex(i.getIndexName());
		}
		
		for (Document de : def) {
			schema.addIndex(de.toObject(Index.class));
		}
		
		updateDefinition(schema.toDocument());
		
	}
	
	@Override
	public void deleteFuzzyIndex(String name) {
		getSchDoc().deleteIndex(name);
		updateDefinition(getSchDoc().toDocument());
	}

	/**
	 * Clearing schDoc makes fuzzyMatch, fuzzySearch and deleteMany treat the collection as having
	 * no fuzzy metadata. Since the "Definition" entry is removed too, a later getSchDoc starts
	 * from an empty schema.
	 */
	@Override
	public void removeFuzzy() {
		this.schDoc = null;
		updateDefinition(null);
		
	}

	@Override
	public Document getDefinition() {
		return this.definition;
	}

	@Override
	public Database getDatabase() {
		return parent;
	}

	/**
	 * Table definitions come from the local collection only.
	 */
	@Override
	public Document getTable(String def) {
		return localCollection.getTable(def);
	}

	/**
	 * The first non-null replica cursor is kept and later ones are appended to it with extend;
	 * null when no replica returned a queue.
	 */
	@Override
	public DBCursor peekQueue() {
		DBCursor queue = null;
		
		for (ICollection collection : replicaConnections.values()) {
			DBCursor ex = collection.peekQueue();
			
			if (ex != null) {
				if (queue == null) {
					queue = ex;
				}
				else {
					queue.extend(ex);
				}
			}
		}
		
		return queue;
	}
	
	@Override
	public String getTrigger() {
		return this.definition.getString("Trigger");
	}

	/**
	 * Returns the document when any of the user's roles holds a privilege for this database and
	 * collection (names compared ignoring case) that grants the action; otherwise null. Each
	 * privilege resource must name both "db" and "collection", since both are compared without a
	 * null check. The first granting privilege ends the search.
	 */
	public Document filter(Document in, User user, String action) {
		Document bestRole = null;
		int bestAction = 0;
		
		for (Document role : user.pullRoles(null)) {
			if (role != null) {
				List<Document> privs = role.getList("privileges");
				for (Document priv : privs) {
					Document res = priv.getAsDocument("resource");
					Document actions = priv.getAsDocument("actions");
					if (res !=null && actions != null) {
						Object raction = actions.get(action);
						if (res.getString("db").equalsIgnoreCase(getDatabase().getName())
								&& res.getString("collection").equalsIgnoreCase(getCollectionName())
								&& raction != null) {
							// An Integer grant passes when it is above zero, because bestAction
							// stays 0.
							if (raction instanceof Integer) {
								if ((int)raction > bestAction) {
									return in;
								}
							}
							else {
								// A Document grant is a query the document itself must satisfy.
								if (ICollection.filter(in, (Document)raction)) {
									return in;
								}
							}
						}
					}
				}
			}
		}
		
		return null;  
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers change where every fan-out
	 * goes.
	 */
	@Override
	public Map<Integer,ICollection> getReplicaConnections() {
		return replicaConnections;
	}

	/**
	 * With no input stream every document of the collection is matched. Without fuzzy metadata the
	 * input passes through untouched. Each document is matched in parallel, and documents without
	 * any match are dropped from the output.
	 */
	@Override
	public Stream<Document> fuzzyMatch(Document fuzzyOptions, Stream<Document> in, Document options) {
		
		if (in == null) in = (find()).stream();
		
		if (schDoc == null) {
			System.out.println("No fuzzy artifacts found on collection: "+this.definition.getString("Name")+", bypassing $fuzzy stage");
			return in;
		}
		
		final List<IIndex> _indexes = new ArrayList<IIndex>();
		
		// Without an "Index" option only the first index marked for matching is used. If none is
		// marked, the list stays empty, fuzzyMatch(doc, ...) returns null for every document, and
		// the output is empty.
		if (!fuzzyOptions.containsKey("Index")) {
			for (IIndex ind : getSchDoc().getIndexes()) {
				if (ind.isMatch()) {
					_indexes.add(ind);
					break;
				}
			}	
		}
		else {
			_indexes.add(getSchDoc().getIndex(fuzzyOptions.getString("Index")));
		}
		
		return in.parallel()
		.map(doc -> fuzzyMatch(doc, _indexes))
		.filter(c -> c!= null);
		
	}


	/**
	 * Without fuzzy metadata the input passes through. Otherwise the incoming stream is not read:
	 * results come from findFuzzyStream over the collection for the text query.
	 */
	@Override
	public Stream<Document> fuzzySearch(String textQuery, Stream<Document> in, Document options) {
		
		if (schDoc == null) {
			System.out.println("No fuzzy artifacts found on collection: "+this.definition.getString("Name")+", bypassing $fuzzy stage");
			return in;
		}
		
		return findFuzzyStream(textQuery);
	}
	
		
	/**
	 * Runs searchInternal for each index marked for search and collects each result into a list
	 * before concatenating, so all lookups have finished when the stream is returned. A document
	 * found through two indexes appears twice; with no search index the stream is empty.
	 */
	public Stream<Document> findFuzzyStream(String searchText) {
		Stream<Document> ret = null;
				
		for (IIndex matchI : getSchDoc().getIndexes()) {
			if (matchI.isSearch()) {
				Stream<Document> t = searchInternal(searchText, matchI).collect(Collectors.toList()).stream();
				if (ret == null) {
					ret = t;
				}
				else {
					ret = Stream.concat(ret, t);
				}
			}
		}
		
		if (ret != null) {
			return ret;
		}
		else {
			return Stream.empty();
		}
	}

	
	/**
	 * Called from the constructor after schDoc is parsed: hands the schema to the inherited
	 * initialize. A catalog entry is then added for each fuzzy index not yet listed, holding its
	 * match procedures as a JSON string. A name already in the cache keeps its earlier options.
	 */
	private void initialiseCollection() {
		if (definition.containsKey("Definition")) {
			super.initialize(schDoc);
			
			// register each fuzzy index in the index catalog cache
			for (IIndex index : getSchDoc().getIndexes()) {
				if (!indexCatalogCache.containsKey(index.getIndexName())) {
					String matchProcsString = new Gson().toJson(getSchDoc().getMatchProcs(index.getIndexName(), index.getInstance()+"", ""));
					indexCatalogCache.put(index.getIndexName(), new Document("Options", new Document("fuzzy", true).append("matchProcs", matchProcsString).append("name", index.getIndexName())));
				}
			}
		}
	}

	/**
	 * Appends the results of every search index into one cursor, in the schema's index order.
	 */
	protected DBCursor findFuzzy(String searchText, Document explainPlan) {
		DBCursor cursor = new DBCursor();
		
		for (IIndex matchI : getSchDoc().getIndexes()) {
			if (matchI.isSearch()) {
				List<Document> ret = searchInternal(searchText, matchI).collect(Collectors.toList());
				cursor.extend(new DBCursor(ret));
			}
		}
		
		return cursor;
	}

	/**
	 * Turns the search text into match keys with getMatchKeys, prefixes each non-empty key with
	 * "S:", and reads every index entry starting with that prefix from all replicas. The entry
	 * values are pointers; distinct removes pointers reached through several keys before each is
	 * resolved with getDocument. Pointers with no document are dropped. Example: keys "SMITH" and
	 * "" give one lookup for "S:SMITH" and an empty list for the empty key.
	 */
	private Stream<Document> searchInternal(String searchText, IIndex matchI) {
		String indexName = matchI.getIndexName();
		
		java.util.Collection<String> useKeyList = getMatchKeys(searchText, matchI);
		
		return useKeyList.parallelStream().map(useKeys -> {
			String key = null;
			
			if (matchI.isSearch() && useKeys.length() > 0) {
				key = "S:"+useKeys;
			}
			
			if (key != null) {
				Document entry = getIndexPrefixSubMap(indexName, key,  true);
				return entry.values();
			}
			else {
				return new ArrayList<>();
			}
		}).parallel()
		.flatMap(c -> c.stream())
		.distinct()
		.map(pointer -> getDocument(pointer))
		.filter(c -> c != null);
	}

	
	/**
	 * Times the search and, while explaining, logs the explain plan with "Elapsed" set to the
	 * milliseconds taken.
	 */
	@Override
	public DBCursor findFuzzy(String textQuery) {
		Document explainPlan = new Document();
		long t = System.currentTimeMillis();
		DBCursor result = findFuzzy(textQuery, explainPlan);
		t = System.currentTimeMillis()-t;
		
		if (explaining) {
			explainPlan.append("Elapsed", t+"ms");
			logger.info(explainPlan.toJson());
		}
		
		return result;
	}

	/**
	 * Same timing wrapper around the document form, with isSearch set to true.
	 */
	@Override
	public DBCursor findFuzzy(Document filter) {
		Document explainPlan = new Document();
		long t = System.currentTimeMillis();
		DBCursor result = findFuzzy(filter, explainPlan, true);
		t = System.currentTimeMillis()-t;
		
		if (explaining) {
			explainPlan.append("Elapsed", t+"ms");
			logger.info(explainPlan.toJson());
		}
		
		return result;
	}
	
	/**
	 * The table name defaults to the collection's name when the filter has no "Table". Search
	 * indexes are used when isSearch is true and match indexes when it is false.
	 */
	protected DBCursor findFuzzy(Document filter, Document explainPlan, boolean isSearch) {
		String tableName = filter.getString("Table", this.definition.getString("Name"));
		
		DBCursor cursor = new DBCursor();
		
		if (tableName != null) {
			for (IIndex matchI : getSchDoc().getIndexes()) {
				if ((matchI.isSearch() && isSearch) || (matchI.isMatch() && !isSearch)) {
					
					DBCursor temp = indexSeekFuzzy(matchI, filter, isSearch);
					
		    		while (temp.hasNext()) {
		    			Document d = temp.next();
		    			
		    			// Each hit is extended with the full stored document under "_data", looked
		    			// up by the hit's _id.
		    			d.append("_data", getDocument(d.getString("_id")));
		    			cursor.add(d);
		    		}
				}
			}
		}
		
		return cursor;
	}
	
	/**
	 * Runs matchInternal for one index and collects its scored results into a cursor.
	 */
	private DBCursor indexSeekFuzzy(IIndex matchI, Document filter, boolean isSearch) {
		String tableName = filter.getString("Table", this.definition.getString("Name"));
		
		if (tableName != null) {
			ITable table = getSchDoc().getTable(tableName);
			
			// When the named table is not defined, the first table of the schema is used instead
			// and the choice is printed.
			if (table == null) {
				table = getSchDoc().getTables().iterator().next();
				System.out.println("Table was not defined, assuming "+table.getTableName());
			}
			
			if (table == null) return new DBCursor(new Document("Error", "Fuzzy table was not specified and one could not be found"));
			
			return new DBCursor(matchInternal(filter, matchI, isSearch, table).collect(Collectors.toList()));
		}
		return new DBCursor();
	}

	/**
	 * Builds the candidate keys from the filter document with getMatchKeys before the filter is
	 * changed below. The filter is standardised once, unless it already carries "standardized",
	 * and is given the table name; both changes stay on the caller's document.
	 */
	private Stream<Document> matchInternal(Document filter, IIndex matchI, boolean isSearch, ITable table) {
		String indexName = matchI.getIndexName();
		
		java.util.Collection<String> useKeyList = getMatchKeys(filter, table, matchI, false);
		
		if (!filter.containsKey("standardized")) {
			filter.append("standardized", this.localCollection.standardise(filter));
		}
		
		if (table != null)filter.putIfAbsent("Table", table.getTableName());
		
		String _id = filter.getString("_id");
		
		return useKeyList.parallelStream().map(useKeys -> {
			String key = null;
			
			// Search indexes look keys up under "S:"; match indexes and indexes marked neither way
			// use the index name followed by ":". For an index marked both ways the index-name key
			// wins, since it is assigned second. Example: index "NAME1" and key "SMITH|J" give the
			// prefix "NAME1:SMITH|J".
			if (matchI.isSearch() && useKeys.length() > 0) {
				key = "S:"+useKeys;
			}
			
			if (matchI.isMatch() 
					|| (!matchI.isSearch() && !matchI.isMatch())) {
				if (useKeys.length() > 0) key = matchI.getIndexName()+":"+useKeys;
			}
			
			if (key != null) {
				Document entry = getIndexPrefixSubMap(indexName, key,  true);
				return entry.values();
			}
			else {
				return new ArrayList<>();
			}
		}).parallel()
		.flatMap(c -> c.stream())
		.distinct()
		.map(pointer -> {
			// The filter's own _id is skipped, so a record never matches itself. Each candidate is
			// standardised and tagged with the table before scoring.
			if (!pointer.equals(_id)) {
				Document current = getDocument(pointer);	
				if (current != null) {
					current.append("standardized", this.localCollection.standardise(current));
					current.putIfAbsent("Table", table.getTableName());
					
					Document result = score(filter, current, isSearch);
					if (result != null) {
						// In search mode every scored candidate is kept; in match mode only scores
						// above zero. Each kept result carries the candidate's _id.
						if (isSearch 
								|| (!isSearch && result.getDouble("score") > 0)) {
							result.append("_id", current.getString("_id"));
							return result;
						}
					}
				}
			}
			return null;
		})
		.filter(c -> c != null);
	}

	/**
	 * Builds one Weka-style JSON instances document from the input: a "header" with the relation
	 * name (default "default") and one attribute per flattened field, and "data" rows of values
	 * with weight 1.0. Each field's type is fixed by the first document that has it: from the
	 * "definition" option when given, otherwise from typeOf. Fields holding a label set become
	 * nominal attributes listing every value seen. The attribute named by "className" is flagged
	 * as the class, and the last attribute is flagged as well.
	 */
	@Override
	public Stream<Document> arrf(Document options, Stream<Document> in, Document _options) {
		Document headerDoc = new Document();
		
		if (options == null) options = new Document(); 
		
		if (options.containsKey("relation")) {
			headerDoc.append("relation", options.getString("relation"));
		}
		else {
			headerDoc.append("relation", "default");
		}

		String className = "";
		
		if (options.containsKey("className")) {
			className = options.getString("className");
		}
		
		Document _definition = new Document();
		if (options.containsKey("definition")) {
			_definition = options.getAsDocument("definition");
		}
		final Document definition = _definition;
		
		List<Document> attrs = new ArrayList<Document>();
		
		headerDoc.append("attributes", attrs);
		
		final List<Document> data = new ArrayList<Document>();
		
		final Document header = new Document();
		
		// Sequential, because header and data are plain collections filled in encounter order and
		// the header's keys set the column order.
		in.sequential().forEach(doc -> {
			Map<String, Object> ret = new HashMap<String, Object>();
			
			// Each document is flattened with Node.flattenDoc into one map, and its _id is left
			// out of the attributes.
			Node.flattenDoc("", doc, ret, "");
			
			ret.remove("_id");
		
			for (Object key : ret.keySet()) {
				Object value = ret.get(key);
				
				if (header.containsKey(key)) {
					Object type = header.get((String)key);
					
					// A field already typed as nominal collects the value as one more label;
					// values of nominal fields must be Strings for the cast.
					if (type instanceof HashSet) {
						((HashSet<String>)type).add((String)value);
						header.append((String)key, type);
					}
				}
				else {
					
					Object type;
					// In the definition, "nominal" starts an empty label set and a list gives the
					// allowed labels up front; any other value is used as the type as it stands.
					if (definition.containsKey(key)) {
						type = definition.get(key);
						
						if (type instanceof String && ((String)type).equalsIgnoreCase("nominal")) type = new HashSet<String>();
						
						if (type instanceof List) {
							type = new HashSet<String>();
							((HashSet<String>)type).addAll((List)definition.get(key));
						}
					}
					else {
						type = typeOf(value);
					}
					
					
					
					if (type instanceof HashSet) ((HashSet<String>)type).add((String)value);
					header.append((String)key, type);
				}
			}
			
			// Each row lists values in the header's key order, with "" for fields this document
			// lacks.
			List values = new ArrayList();
			for (Object key : header.keySet()) {
				if (ret.containsKey(key)) {
					values.add(ret.get(key));
				}
				else {
					values.add("");
				}
			}
			
			data.add(new Document("sparse", false).append("weight",1.0).append("values", values));
		});
		
		int count = 0;
		for (Object name : header.keySet()) {
			count++;
			boolean last = (header.keySet().size() == count); 
			
			boolean isclass = className.equalsIgnoreCase((String)name) || last;
			
			
			// A String type ("numeric", "date", "string" or one taken from the definition) becomes
			// a typed attribute; a label set becomes a nominal attribute with those labels.
			if (header.get(name) instanceof String) {
				attrs.add(new Document("name",name).append("type", header.get(name)).append("weight",1.0).append("class", isclass));
				// a date attribute carries the pattern its values are written in
				if ("date".equals(header.get(name))) attrs.get(attrs.size() - 1).append("dateformat", ((SimpleDateFormat)DateFormat.getDateTimeInstance()).toPattern());
			}
			else {
				attrs.add(new Document("name",name).append("type", "nominal").append("weight",1.0).append("class", isclass).append("labels", header.get(name)));
			}
		}
		
		return Collections.singletonList(new Document("header", headerDoc).append("data", data)).stream();
	}

	/**
	 * Numbers and text that Double.parseDouble accepts are "numeric", so "12.5" and "NaN" count as
	 * numeric while "abc" starts an empty nominal label set. Dates are "date", and anything else
	 * is "string".
	 */
	private Object typeOf(Object value) {
		if (value instanceof Number) return "numeric";
		if (value instanceof String) {
			try {
				Double.parseDouble((String)value);
				
				return "numeric";
			} catch(Exception e) {
				return new HashSet<String>();
			}
		}
		if (value instanceof Date) {
			return "date";
		}
		return "string";
	}

	/**
	 * With a "modelFilter", the model document is the first match of its filter in the collection
	 * named by "from", this collection when the name matches its own ignoring case. A drawable
	 * classifier yields one document holding its graph; a non-drawable one, or any exception,
	 * gives null.
	 */
	@Override
	public Stream<Document> classifierTree(Document definition, Stream<Document> in, Document options) {
		
		if (definition.containsKey("modelFilter")) {
			definition = definition.getAsDocument("modelFilter");
			
			String from = definition.getString("from");
			
			Document filter = definition.getAsDocument("filter");
			
			ICollection modelCollection = this;
			
			if (!this.getCollectionName().equalsIgnoreCase(from)) modelCollection = this.getDatabase().getCollection(from);
			
			definition =  modelCollection.find(filter).first();
		}
		
		try {
			
			Gson gson = new Gson();
			
			// Loads the class named by "classifier" under weka.classifiers; an unknown name
			// throws, is printed, and ends in the null result.
			Class.forName("weka.classifiers."+definition.getString("classifier"));
			
			// The stored "model" document is read back through Gson into a SerializedObject and
			// unwrapped to the classifier.
			SerializedObject so = gson.fromJson(definition.getAsDocument("model").toJson(),SerializedObject.class);
			
			AbstractClassifier classifier = (AbstractClassifier)so.getObject();
		
			// Tree-style graphs are returned as "dotNotation", Bayes nets as "xmlBIFF".
			if (classifier instanceof Drawable
					&& ((Drawable) classifier).graphType() != Drawable.NOT_DRAWABLE) {
				if (((Drawable) classifier).graphType() != Drawable.BayesNet) {
					return Collections.singletonList(new Document("dotNotation", ((Drawable) classifier).graph())).stream();
				}
				else {
					return Collections.singletonList(new Document("xmlBIFF", ((Drawable) classifier).graph())).stream();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Applies Document.translate$ with the evaluation options to each document in parallel; null
	 * input gives null.
	 */
	@Override
	public Stream<Object> evaluate(Document evalOptions, Stream<Document> in, Document options) {
		if (in != null) {
				return in.parallel().map(doc -> Document.translate$(evalOptions, doc));
		}
		return null;
	}

	@Override
	public Stream<Document> sort(final Document object, Stream<Document> in, Document options) {
		// Sorts by each key of object in turn, 1 for ascending and -1 for descending, with 1 used
		// when the key has no integer direction. The first key whose values differ decides. The
		// sorted result is collected into a list, so the whole input is consumed before the first
		// document comes out.
		return in.sorted(new Comparator<Document>() {
			
			@Override
			public int compare(Document doc1, Document doc2) {
				int c = 0;
				
				for (Object key : object.keySet()) {
					Object v1 = doc1.get(key);
					Object v2 = doc2.get(key);
					
					int dir = object.getInteger((String)key, 1);
					
					if (v1 instanceof String && v2 instanceof String) {
						c = v1.toString().compareTo(v2.toString())*dir;
					}
					else if (v1 instanceof Number && v2 instanceof Number) {
						// Numbers compare as doubles, so 2 and 2.0 are equal here.
						c = Double.valueOf(((Number)v1).doubleValue()).compareTo(Double.valueOf(((Number)v2).doubleValue()))*dir;
					}
					else if (v1 instanceof Date && v2 instanceof Date) {
						c = ((Date)v1).compareTo(((Date)v2))*dir;
					}
					else if (v1 instanceof Boolean && v2 instanceof Boolean) {
						c = ((Boolean)v1).compareTo(((Boolean)v2))*dir;
					}
					else {
						// Mixed or other types fall back to DBCursor.rank, which orders values by
						// kind.
						c = Integer.compare(DBCursor.rank(v1), DBCursor.rank(v2))*dir;
					}
					
					if (c != 0) return c;
				}
				
				return c;
			}
			
		}).collect(Collectors.toList()).stream();
	}

	/**
	 * Collects the input, standardises every document in place, then scores every ordered pair,
	 * including each document with itself. Results with a positive score are kept under
	 * "fromId/toId", tagged with "from" and "to". A pair is skipped when its reverse is already
	 * kept, so n documents give at most n(n+1)/2 results.
	 */
	@Override
	public Stream compare(Document asDocument, Stream<Document> in, Document options) {
		if (in != null) {
			if (options == null) options = new Document();
			
			Map<String, Document> results = new HashMap<String, Document>();
			
			List<Document> docs = in.collect(Collectors.toList());
			
			for (Document prep : docs) {
				prep.append("standardized", this.localCollection.standardise(prep));
			}
			
			for (Document filter : docs) {
				for (Document current : docs) {
					if (!results.containsKey(current.getString("_id")+"/"+filter.getString("_id"))) {
						Document result = score(filter, current, false);
						if (result == null) continue;
						result.append("from", filter.getString("_id"));
						result.append("to", current.getString("_id"));
						if (result.getDouble("score") > 0) {
							results.put(filter.getString("_id")+"/"+current.getString("_id"), result);
						}
					}
				}
			}
			
			return results.values().parallelStream();
		}
		
		return null;
	}

	/**
	 * Each key of definition names a Weka classifier class under weka.classifiers, created with
	 * its no-argument constructor. Its value may give "numFolds" and the "className" of the class
	 * attribute. Each result is the classifier's own options document, or a new one, extended with
	 * the classifier name, accuracy, creation date, data header and the model serialised through
	 * Gson.
	 */
	@Override
	public Stream<Document> classifierBuild(Document definition, Stream<Document> in, Document options) {
		
		List<Document> result = new ArrayList<Document>();
		Gson gson = new Gson();
		try {
        	// The input stream is read once into the loader and shared by every classifier.
        	JSONLoader loader = streamToLoader(in, null);
        	
			Map<String,Classifier> classifiers = new HashMap<String,Classifier>();
        	for (Object modelNameObj : definition.keySet()) {
        		String modelName = (String)modelNameObj;
        		
        		// Declare a class object
        	    Class clazz;
        	    clazz = Class.forName("weka.classifiers."+modelName);
        	    
        	    // Declare class define constructor
        	    Constructor constructor = clazz.getConstructor();

        	    // Create instance of the class using constructor
        	    AbstractClassifier classifier;
				classifier = (AbstractClassifier) constructor.newInstance();
				
				classifiers.put(modelName, classifier);
        	}
        	
        	Document header = null;
            for (String classifierName : classifiers.keySet()) {
                Classifier classifier = classifiers.get(classifierName);
                // The class attribute defaults to the last one, with 10 cross-validation folds.
                int classIndex = loader.getStructure().numAttributes() - 1;
                int numFolds = 10;
                
                if (definition.getAsDocument(classifierName) != null) {
                	if (definition.getAsDocument(classifierName).containsKey("numFolds")) {
                		numFolds = definition.getAsDocument(classifierName).getInteger("numFolds");
                	}
                	
                	String defClass = definition.getAsDocument(classifierName).getString("className");
                	
                	// When several attributes match className ignoring case, the last one wins.
                	for (int a=0; a < loader.getStructure().numAttributes(); a++) {
                		if (loader.getStructure().attribute(a).name().equalsIgnoreCase(defClass)) {
                			classIndex = a;
                		}
                	}
                	
                	// The class index is set on the loader's structure so the JSON header written
                	// from it records the class attribute.
                	loader.getStructure().setClassIndex(classIndex);
                	JSONNode json = JSONInstances.toJSON(loader.getStructure());
                	StringBuffer buffer = new StringBuffer();
                	json.toString(buffer);
                	header = Document.parse(buffer.toString());
                }
                
                // Each fold splits the data set with trainCV and testCV, and both halves get the
                // same class index.
                Instances[] train = new Instances[numFolds];
                Instances[] test = new Instances[numFolds];

                for (int numFold = 0; numFold < numFolds; numFold++) {
                	//assign the training and testing data for this fold
                	train[numFold] = loader.getDataSet().trainCV(numFolds, numFold);
                	test[numFold] = loader.getDataSet().testCV(numFolds, numFold);
                	train[numFold].setClassIndex(classIndex);
                	test[numFold].setClassIndex(classIndex);
                }

                FastVector predictions = new FastVector();
                for(int i = 0; i < numFolds; i++) {
                    Evaluation evaluation = new Evaluation(train[i]);
                    // Training on each fold in turn replaces the previous training, so the saved
                    // model is the classifier as trained on the last fold.
                    classifier.buildClassifier(train[i]); //build the classifier with train data

                    evaluation.evaluateModel(classifier, test[i]);
                    predictions.appendElements(evaluation.predictions());
                }

                // Predictions from all folds are pooled before accuracy is worked out.
                double accuracy = calculateAccuracy(predictions);
                
                Document predResult = null;
                
                if (definition.getAsDocument(classifierName) != null) {
                	predResult = definition.getAsDocument(classifierName);
                }
                else {
                	predResult = new Document();
                }
                
                predResult.append("classifier", classifierName)
                .append("accuracy", accuracy)
                .append("createDate", new Date())
                .append("header", header.getAsDocument("header"))
                .append("model", new Document(gson.toJson(new SerializedObject(classifier))));
                
                result.add(predResult);
            }
        } catch (Exception e) {
            // An exception prints its stack trace, and the results finished before it are still
            // returned.
            e.printStackTrace();
        }
		
		return result.stream();
	}
	
	/**
	 * Counts predictions whose predicted value equals the actual one and returns the share as a
	 * percentage: 45 right out of 50 gives 90.0. With no predictions the division is 0.0/0 and
	 * gives NaN.
	 */
	private double calculateAccuracy(FastVector predictions) {
		  double correct = 0;
		  for (int i = 0; i < predictions.size(); i++) {
		      NominalPrediction np = (NominalPrediction) predictions.elementAt(i);
		      if (np.predicted() == np.actual()) {
		          correct++;
		      }
		  }
		  return 100 * correct / predictions.size();
	}

	/**
	 * Writes each document's JSON one after another, comma-separated, into memory using the
	 * platform's default charset, and gives those bytes to a JSONLoader. With a header, it is
	 * appended to each document first. The input documents themselves are changed by that append.
	 */
	private JSONLoader streamToLoader(Stream<Document> in, Document header) throws IOException {
		JSONLoader loader = new JSONLoader();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// An AtomicBoolean is used because the lambda needs a flag it can change; the comma goes
		// before every document but the first.
		AtomicBoolean first = new AtomicBoolean(true);

		in.sequential().forEach(doc -> {
			try {
				if (header != null) doc.append("header", header);
				byte[] bytes = (doc.toJson()).getBytes();

				if (!first.getAndSet(false)) {
					bos.write(new byte[]{','});
				}

				bos.write(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});

		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		loader.setSource(bis);
		
		// Parses the structure once before the loader is returned.
		loader.getStructure();
		
		return loader;
	}

	/**
	 * Loads a stored model the same way classifierTree does, loads the input with the model's
	 * stored header attached, and marks the attribute named by "className" as the class. Each
	 * instance is classified in parallel and returned as a document of its attribute values, with
	 * the class field set to the predicted label. A failure for one instance prints and yields
	 * null for it; a setup failure returns null.
	 */
	@Override
	public Stream<Document> classifierPredict(Document definition, Stream<Document> in, Document options) {
		if (definition.containsKey("modelFilter")) {
			definition = definition.getAsDocument("modelFilter");
			
			String from = definition.getString("from");
			
			Document filter = definition.getAsDocument("filter");
			
			// Here the model collection is always looked up by name through the database, even
			// when it is this one.
			ICollection modelCollection = this.getDatabase().getCollection(from);
			
			definition =  modelCollection.find(filter).first();
		}
		
		try {
			
			Gson gson = new Gson();
			
			Class.forName("weka.classifiers."+definition.getString("classifier"));
			
			SerializedObject so = gson.fromJson(definition.getAsDocument("model").toJson(),SerializedObject.class);
			
			AbstractClassifier classifier = (AbstractClassifier)so.getObject();
		
			JSONLoader loader = streamToLoader(in, definition.getAsDocument("header"));
			
			String defClass = definition.getString("className");
        	
        	// Stays -1 when no attribute matches className ignoring case.
        	int classIndex = -1;
        	
        	for (int a=0; a < loader.getStructure().numAttributes(); a++) {
        		if (loader.getStructure().attribute(a).name().equalsIgnoreCase(defClass)) {
        			classIndex = a;
        		}
        	}

        	loader.getStructure().setClassIndex(classIndex);
        	
            Instances dataSet = loader.getDataSet();
            dataSet.setClassIndex(classIndex);
            
            return dataSet.parallelStream().map(inst -> {
            	try {
            		double result = classifier.classifyInstance(inst);
            		Document doc =  toJSON(inst);
            		
            	    // The classifier's numeric answer is turned back into a label through the
            	    // class attribute.
            	    String prediction = inst.classAttribute().value((int)result);
            		
            		doc.append(defClass, prediction);
            		
            		return doc;
            	}
            	catch(Exception e1) {
            		e1.printStackTrace();
            	}
            	return null;
            });
		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		
		return null;
	}
	
	/**
	 * Non-numeric attributes are written as their string values and numeric ones as doubles, in
	 * attribute order.
	 */
	protected static Document toJSON(Instance inst) {
    	Document result = new Document();
    	
    	for (int a=0; a < inst.numAttributes(); a++) {
    		if (!inst.attribute(a).isNumeric()) {
    			result.append(inst.attribute(a).name(), inst.stringValue(a));
    		}
    		else {
    			result.append(inst.attribute(a).name(), inst.value(a));
    		}
    	}
    	return result;                        	
    }

	/**
	 * Matches the document against each given index in match mode and collects every result. The
	 * output carries the document's _id, "Matches" and "Count", or is null when nothing scored
	 * above zero.
	 */
	@Override
	public Document fuzzyMatch(Document doc, List<IIndex> indexes) {
		String tableName = doc.getString("Table", this.definition.getString("Name"));
		
		// No table name, no index list or an empty one gives null before any lookup.
		if (tableName == null || indexes == null || indexes.size() == 0)  return null;
		
		Document r = new Document();
		r.append("_id", doc.getString("_id"));
		
		if (tableName != null) {			
			ITable table = getSchDoc().getTable(tableName);
		
			List<Document> matches = new ArrayList<Document>();
			
			for (IIndex index : indexes) {
				List<Document> m = matchInternal(doc, index, false, table).collect(Collectors.toList());
			
				if (matches != null) matches.addAll(m);
			}
			
			if (matches.size() > 0) {
				r.append("Matches", matches);
				r.append("Count", matches.size());
			}
			else {
				return null;
			}
		}
	
		return r;
	}

	/**
	 * Same union by _id as find, over each replica's relationships.
	 */
	@Override
	public DBCursor findRelationships(final Document filter) {
		ConcurrentHashMap<String, Document> set = new ConcurrentHashMap<String, Document>();
				
		replicaConnections.values().parallelStream().forEach(collection -> {
			collection.findRelationships(filter).stream().forEach(doc -> {
				if (doc != null) set.put(doc.getString("_id"), doc);
			});
		});
		
		return new DBCursor(set.values());
	}

	/**
	 * Same union by _id as find, over each replica's tasks.
	 */
	@Override
	public DBCursor findTasks(final Document filter) {
		ConcurrentHashMap<String, Document> set = new ConcurrentHashMap<String, Document>();
				
		replicaConnections.values().parallelStream().forEach(collection -> {
			collection.findTasks(filter).stream().forEach(doc -> {
				if (doc != null) set.put(doc.getString("_id"), doc);
			});
		});
		
		return new DBCursor(set.values());
	}

	/**
	 * Assigns a shared UUID when missing and saves on every replica; returns the last replica's
	 * answer.
	 */
	@Override
	public Document saveRelationship(Document relationship) {
		if (!relationship.containsKey("_id")) {
			String _id = UUID.randomUUID().toString();
			relationship.append("_id", _id);
		}
		
		Document retdoc = null;
		
		for (Integer key : replicaConnections.keySet()) {
			ICollection collection = replicaConnections.get(key);
			retdoc = collection.saveRelationship(relationship);
		}
		
		return retdoc;
	}

	/**
	 * Same id assignment and fan-out as saveRelationship, for tasks.
	 */
	@Override
	public Document saveTask(Document task) {
		if (!task.containsKey("_id")) {
			String _id = UUID.randomUUID().toString();
			task.append("_id", _id);
		}
		
		Document retdoc = null;
		
		for (Integer key : replicaConnections.keySet()) {
			ICollection collection = replicaConnections.get(key);
			retdoc = collection.saveTask(task);
		}
		
		return retdoc;
	}

	/**
	 * Resolves the task on every replica in parallel.
	 */
	@Override
	public void resolveTask(Document taskData) {
		replicaConnections.values().parallelStream().forEach(collection ->  collection.resolveTask(taskData));
	}

	/**
	 * Runs the task aggregation on each replica and keeps one result per _id.
	 */
	@Override
	public DBCursor aggregateTasks(ArrayList<Document> andlist) {
		ConcurrentHashMap<String, Document> set = new ConcurrentHashMap<String, Document>();
		
		replicaConnections.values().parallelStream().forEach(collection -> {
			collection.aggregateTasks(andlist).stream().forEach(doc -> {
				if (doc != null) set.put(doc.getString("_id"), doc);
			});
		});
		
		return new DBCursor(set.values());
	}

	/**
	 * Tries replicas in map order and stops at the first that returns a document, so replicas
	 * after it are not asked to update.
	 */
	@Override
	public Document updateTask(String id, Document doc) {
		
		Document retdoc = null;
		
		for (Integer key : replicaConnections.keySet()) {
			ICollection collection = replicaConnections.get(key);
			Document _retdoc = collection.updateTask(id, doc);
			if (_retdoc != null) {
				retdoc = _retdoc;
				break;
			}
		}

		return retdoc;
	}

	/**
	 * Same first-answer-wins loop as updateTask.
	 */
	@Override
	public Document updateRelationship(Document document, Document setUpdate, Document options) {
		
		Document retdoc = null;
		
		for (Integer key : replicaConnections.keySet()) {
			ICollection collection = replicaConnections.get(key);
			Document _retdoc = collection.updateRelationship(document, setUpdate, options);
			if (_retdoc != null) {
				retdoc = _retdoc;
				break;
			}
		}

		return retdoc;
	}

	/**
	 * Deletes matching tasks on every replica in parallel.
	 */
	@Override
	public void deleteTasks(Document document) {
		replicaConnections.values().parallelStream().forEach(collection -> collection.deleteTasks(document));
	}


	@Override
	public void deleteRelationships(Document document) {
		replicaConnections.values().parallelStream().forEach(collection -> collection.deleteRelationships(document));
	}

	/**
	 * Keeps at most limit documents from the input stream.
	 */
	@Override
	public Stream<Document> limit(long limit, Stream<Document> in, Document options) {
		return in.limit(limit);
	}

	/**
	 * For each document the local field's value, or each element when it is a list, is resolved
	 * with translate$ and used as an equality filter on the foreign field of the "from"
	 * collection. All hits are appended under "as". Documents with no hits, or whose collection
	 * does not exist, pass through unchanged without the "as" field. Input documents are changed
	 * in place.
	 */
	@Override
	public Stream<Document> lookup(final Document object, Stream<Document> in, Document options) {
		final String from = object.getString("from");
		String localField = object.getString("localField");
		final String foreignField = object.getString("foreignField");
		final String as = object.getString("as");
		
		return in.parallel().map(doc -> {
			Object value1 = doc.get(localField);
			List values;
			
			if (value1 instanceof List == true) {
				values = (List)value1;
			}
			else {
				values = Collections.singletonList(value1);
			}
			
			List l = new ArrayList();
			for (Object value : values) {
				value = Document.translate$(value, doc);
				
				Document filter = new Document(foreignField, value);
				
				// The "from" collection is looked up once per value.
				ICollection fromCollection = parent.getCollection(from);
			
				if (fromCollection !=null) {
					DBCursor cur = fromCollection.find(filter);
					
					l.addAll(cur.stream().collect(Collectors.toList()));
				}
			}
			
			if (l.size() > 0) {
				doc.append(as, l);
			}
			
			return doc;
		});
	}

	/**
	 * Unlike lookup, "on" must be a document: it is translated against each input document into a
	 * filter for the "with" collection. Hits go under "into", and documents without any hit are
	 * removed from the stream.
	 */
	@Override
	public Stream<Document> join(final Document object, Stream<Document> in, Document options) {
		final String to = object.getString("with");
		
		final Object joinon = object.get("on");
		
		final String as = object.getString("into");
		
		return in.parallel().map(doc -> {
			
			List l = new ArrayList();
			
			if (joinon instanceof Map) {
				
				Object filter = Document.translateJoin$(object.getAsDocument("on"), doc);
				
				if (filter!= null) {
					
					ICollection withCollection = parent.getCollection(to);
					if (withCollection !=null) {
						DBCursor cur = withCollection.find(new Document(filter));
						l.addAll(cur.stream().collect(Collectors.toList()));
					}
				}
			}
			
			if (l.size() > 0) {
				doc.append(as, l);
			}
			else {
				return null;
			}
			
			return doc;
		})
		.filter(doc -> doc != null);
	}

	/**
	 * Keeps only documents for which the "from" collection has no match. fields maps each local
	 * field to a foreign field. Example: fields {custId: "id", region: 1} builds the filter {id:
	 * doc.custId, region: doc.region}. When the collection does not exist, every document is kept.
	 */
	@Override
	public Stream<Document> minus(final Document object, Stream<Document> in, Document options) {
		final String from = object.getString("from");
		final Document fields = object.getAsDocument("fields");
		
		return in.parallel()
				.filter(doc -> {
					Document filter = new Document();
					
					for (Object localField : fields.keySet()) {
						Object value = doc.get(localField);
						
						String foreignName = (String)localField;
						
						// A non-string mapping value such as 1 keeps the local name as the foreign
						// name.
						if (fields.get(foreignName) instanceof String) {
							foreignName = fields.getString(foreignName);
						}
						
						filter.append(foreignName, value);
					}
					
					
					ICollection fromCollection = parent.getCollection(from);
				
					boolean found = false;
					
					if (fromCollection !=null) {
						found =  fromCollection.find(filter).count()>0;
					}
					
					
					return !(found);
				});
	}

	@Override
	public Stream<Document> skip(long skip, Stream<Document> in, Document options) {
		return in.skip(skip);
	}

	/**
	 * Folds documents in order into one output document per group key, found by translating the
	 * _id expression against each document. Every other field holds an accumulator whose first key
	 * names the operator. That name plus "Map" selects the function that folds the document's
	 * translated value into the running value. After all input, the name plus "Finalize" turns
	 * each running value into the result. LinkedHashMap keeps groups in order of first appearance.
	 */
	@Override
	public Stream<Document> group(Document object, Stream<Document> in, Document options) {
		Object _id = object.get("_id");
		final Map<Object, Document> out =  new LinkedHashMap<Object, Document>();
		
		in.sequential().forEach(doc -> {
			try {
				for (Object newfield : object.keySet()) {
					final String fieldName = (String)newfield;
					
					if (!fieldName.equalsIgnoreCase("_id")) {
						Document aggFn = object.getAsDocument(fieldName);
						Object key = Document.translate$(_id, doc);
				
						// A null group key becomes "ALL", and that group is given no _id field.
						if (key == null) key = "ALL";
						
						Document currKeyDoc = out.get(key);
						
						if (currKeyDoc == null) {
							currKeyDoc = new Document();
							if (!key.equals("ALL")) {
								currKeyDoc.append("_id", key);
							}
						}
					
						Document currentValue = currKeyDoc.getAsDocument(fieldName);
							
						Object additive = Document.translate$(aggFn, doc);
		
						// An exception for a document prints its stack trace and skips that
						// document's remaining fields.
						currentValue = (Document)Document.translateFn$(aggFn.keySet().iterator().next()+"Map", additive, currentValue);

						currKeyDoc.append(fieldName, currentValue);

						out.put(key, currKeyDoc);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		
		// Finalisation runs lazily, as the returned stream is consumed.
		return out.keySet().stream().map(key -> {
			Document doc = out.get(key);
		
			for (Object newfield : object.keySet()) {
				String fieldName = (String)newfield;
				
				if (!fieldName.equalsIgnoreCase("_id")) {
					Document aggFn = object.getAsDocument(fieldName);
					Document agg = doc.getAsDocument(fieldName);
					doc.append(fieldName, Document.translateFn$(aggFn.keySet().iterator().next()+"Finalize", aggFn, agg));
				}
			}
			
			return doc;
		});
	}

	/**
	 * Each pair of consecutive boundaries becomes a range keyed by its lower bound, with the upper
	 * bound as both its limit and the bucket's _id. Example: boundaries [0, 10, 20] make ranges 0
	 * to 10 (_id 10) and 10 to 20 (_id 20). A value of 15 floors to 10 and lies below 20, so it
	 * lands in _id 20; 25 or -1 go to the default bucket. The groupBy expression must yield a
	 * Number.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Stream bucket(Document bucketDef, Stream<Document> in, Document options) {
		NavigableMap<Double, CollectionLocal.BucketRange> output = new TreeMap<Double,CollectionLocal.BucketRange>();
		Double last = null;
		for (Number boundary : (List<Number>)bucketDef.get("boundaries")) {
			if (last != null) {
				output.put(last, new CollectionLocal.BucketRange(boundary.doubleValue(), new Document("_id", boundary.doubleValue())));
			}
			last = boundary.doubleValue();
		}
		
		Document defaultDoc = new Document("_id", bucketDef.get("default"));
		
		Document outputDef = bucketDef.getAsDocument("output");
		
		Object groupByField = bucketDef.get("groupBy");
		
		boolean[] defaultUsed = {false};
		in.sequential().forEach(doc -> {
			// Sequential, because the buckets' documents are changed by each document in turn.
			Double groupByValue = ((Number)Document.translate$(groupByField, doc)).doubleValue();
		
			Map.Entry<Double, CollectionLocal.BucketRange> entry = output.floorEntry(groupByValue);
			
			Document doc2use = defaultDoc;
			if (entry != null) {
				if (groupByValue < entry.getValue().upper)
				doc2use = entry.getValue().document;
			}
			// Records whether any document fell into the default bucket.
			defaultUsed[0] |= doc2use == defaultDoc;
	
			for (Object outkey : outputDef.keySet()) {
				Object outvaluedef = outputDef.get(outkey);

				bucket_merge(outvaluedef, doc, doc2use, (String)outkey);	
				
				if (entry != null && doc2use != defaultDoc) {
					entry.getValue().document = doc2use;
					output.put(entry.getKey(), entry.getValue());
				}
			}
		});
		// A given default bucket follows the ranges when a document fell into it.
		if (defaultUsed[0] && bucketDef.containsKey("default")) output.put(Double.POSITIVE_INFINITY, new CollectionLocal.BucketRange(Double.POSITIVE_INFINITY, defaultDoc));
		
		// Each bucket's accumulators are finalised, and buckets come out in ascending order of
		// lower bound because output is a TreeMap.
		return output.values().stream().map(br -> {
			for (Object outkey : outputDef.keySet()) {
				Object outvaluedef = outputDef.get(outkey);
				bucket_finalize(outvaluedef,br.document , (String)outkey);		
			}
			
			return br.document;
		});
	}
	
	/**
	 * Translates the output definition against the document and folds the result into the bucket's
	 * current value with the operator's "Map" function. For a document definition the operator is
	 * its key, the last one when there are several.
	 */
	public void bucket_merge(Object definition, Document evaluatedDoc, Document bucketDoc, String bucketKey) {
		Object additive = Document.translate$(definition, evaluatedDoc);
		Object out = null;
		
		if (definition instanceof Document) {
			for (Object inner : ((Document)definition).keySet()) {
				out = Document.translateFn$(((String)inner)+"Map", additive, bucketDoc.getAsDocument(bucketKey));		
			}
		}
		else {
			out = Document.translateFn$(((String)definition)+"Map", additive, bucketDoc.getAsDocument(bucketKey));
		}
		
		bucketDoc.append(bucketKey, out);
	}
	
	/**
	 * Turns the bucket's running value into its result with the operator's "Finalize" function.
	 */
	public void bucket_finalize(Object definition, Document bucketDoc, String bucketKey) {
		Object out = null;
		
		if (definition instanceof Document) {
			for (Object inner : ((Document)definition).keySet()) {
				out = Document.translateFn$((String)inner+"Finalize", null, bucketDoc.getAsDocument(bucketKey));		
			}
		}
		else {
			out = Document.translateFn$((String)definition+"Finalize", null, bucketDoc.getAsDocument(bucketKey));
		}
		
		bucketDoc.append(bucketKey, out);
	}

	/**
	 * Each document becomes zero or more documents, flattened into one stream; null input gives
	 * null.
	 */
	@Override
	public Stream<Object> unwind(Document unwindOptions, Stream<Document> in, Document options) {
		if (in != null) {
			return in.parallel().map(doc ->  unwind(doc, unwindOptions)).flatMap(c -> c.stream());
		}
		
		return null;
	}
	
	/**
	 * Makes one copy of the document per element of the array at "path", with the element in place
	 * of the array and, when includeArrayIndex is set, its zero-based position. Example: {a: [1,
	 * 2]} on path "a" gives {a: 1} and {a: 2}. The options must be a Document, since both flags
	 * are read from it.
	 */
	private List<Document> unwind(Document doc, Object unwindOptions) {
		String path = "";
		
		if (unwindOptions instanceof Document) {
			path = ((Document)unwindOptions).getString("path");
		}
		else if (unwindOptions instanceof String) {
			path = (String)unwindOptions;
		}
		
		String includeArrayIndex = ((Document)unwindOptions).getString("includeArrayIndex");
		boolean preserveNullAndEmptyArrays = ((Document)unwindOptions).getBoolean("preserveNullAndEmptyArrays", false);
		
		List<Document> out = new ArrayList<Document>();
		
		if (path != null) {
			Object proj = doc.getProjection(path);
			
			// A missing or non-list value drops the document unless preserveNullAndEmptyArrays is
			// true, which keeps it unchanged.
			if (proj != null && proj instanceof List) {
				
				int count = 0;
				
				for (Object item : (List)proj) {
					Document newDoc = new Document(doc);
					newDoc.setProjection(path, item);
					if (includeArrayIndex != null) {
						newDoc.append(includeArrayIndex, count);
					}
					out.add(newDoc);
					count++;
				}
				
				// An empty array is dropped too unless preserveNullAndEmptyArrays is true.
				if (count == 0 && preserveNullAndEmptyArrays) {
					out.add(doc);
				}
				
			} else if (preserveNullAndEmptyArrays) {
				out.add(doc);
			}
		}
		
		return out;
	}

	/**
	 * Consumes the whole input and returns one {count: n} document.
	 */
	@Override
	public Stream<Document> count(Document asDocument, Stream<Document> in, Document options) {
		return Collections.singletonList(new Document("count", in.count())).stream();
	}

	/**
	 * Empty input gives null, not an empty stream.
	 */
	@Override
	public Stream<Document> first(Document asDocument, Stream<Document> in, Document options) {
		Optional<Document> o =  in.findFirst();
		
		if (o.isPresent()) {
			return Collections.singletonList(o.get()).stream();
		}
		
		return null;
	
	}

	@Override
	public Stream<Document> last(Document asDocument, Stream<Document> in, Document options) {
		// Reducing to the second of each pair leaves the last element; empty input gives null.
		Document o = in.reduce((first, second) -> second).orElse(null);
		
		if (o != null ) {
			return Collections.singletonList(o).stream();
		}

		return null;
	}

	/**
	 * Keeps zero-based positions start through end inclusive: start 2 and end 4 skip two documents
	 * and keep three (4 - 2 + 1). Null options return the input unchanged.
	 */
	@Override
	public Stream<Document> between(Document options, Stream<Document> in, Document globalOptions) {
		if (options != null) {
			long start = 0;
			if (options.containsKey("start")) start = options.getLong("start");
			
			// one below the largest long, so that end-start+1 cannot overflow
			long end = Long.MAX_VALUE - 1;
			if (options.containsKey("end")) end = options.getLong("end");
			
			// An end more than one below start makes the limit negative, which Stream.limit
			// rejects with an IllegalArgumentException.
			return in.skip(start).limit((end-start)+1);
		}
		
		return in;
	}
	
	/**
	 * Wraps the inherited calculateScore and turns its result into a document; any exception
	 * prints its stack trace and gives null, which the callers treat as no result.
	 */
	public Document score(Document base, Document comparison, boolean forSearch) {
		try {
			return calculateScore(base, comparison, forSearch).toDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Checks each column of the table against the document's value at the column's path and writes
	 * the checked, possibly converted value back. Finally sets "Error" (all messages, or ""),
	 * "Status" (Invalid, Warning or Valid) and "Table". An exception stops the checks and adds its
	 * text to the error. Status is then Invalid and the document is still returned, because the
	 * finally block runs before the return.
	 */
	public Document validate(ITable table, Document doc) {
		
		boolean failed = false;
		boolean warning = false;
		StringBuilder error = new StringBuilder();
		
		try {
			for (ITableColumn col : table.getColumns()) {
				Object v = doc.getProjection(col.getColName());
				
				String displayType = col.getDisplayType();
				String specialUse = col.getSpecialUse();
				
				// The column's sensitivity flag decides whether a breached rule is an error or
				// only a warning; wrong kinds of value are errors either way.
				boolean validationMandatory = col.isSensitivityField();
				
				// A not-null column with a null or empty value fails outright; a column without a
				// display type is not checked further.
				if (col.isNotNull() && (v == null || v.toString().isEmpty())) {
					failed = true;
					error.append(col.getColName() + " is Mandatory and is blank or empty");
				}
				else if (displayType == null || displayType.length() == 0) {
					// nothing to compare against
				}
				else {
					if (displayType.equals("string")) {// text
						if (v != null && v instanceof String) {
							// For text columns specialUse is a regular expression, and
							// String.matches needs the whole value to match it.
							if (specialUse != null && specialUse.length() > 0 && v!=null && !((String)v).matches(specialUse)) {
								if (validationMandatory) {
									failed = true;
									error.append("[Error] " + col.getColName() + " does not match required text pattern, ");
								}
								else {
									warning = true;
									error.append("[Warning] " + col.getColName() + " does not match required text pattern, ");
								}
							}
						} else if (v != null) {
							failed = true;
							error.append("[Error] " + col.getColName() + " is not a text value, ");
						} else if (v == null) {
							if (validationMandatory) {
								failed = true;
								error.append("[Error] " + col.getColName() + " is blank, ");
							}
							else {
								warning = true;
								error.append("[Warning] " + col.getColName() + " is blank, ");
							}
						}
					} else if (displayType.equals("List")) {
						if (!(v instanceof List)) {
							failed = true;
							error.append("[Error] " + col.getColName() + " is not a list, ");
						}
					} else if (displayType.equals("Structure")) {
						if (!(v instanceof Map)) {
							failed = true;
							error.append("[Error] " + col.getColName() + " is not a structure, ");
						}
					} else if (displayType.equals("date")) {
						// The date format comes from the table; a value that cannot be parsed
						// fails.
						Date vn = tryParseDate(table.getDateFormat(), v);
						if (v != null && vn == null) {
							failed = true;
							error.append("[Error] " + col.getColName() + " is not a date, ");
						}
						// The value is replaced by the parsed date, or by null when parsing
						// failed.
						v = vn;

					} else if (displayType.equals("number")) {
						Number vn = tryParseNumber(v);
						if (v != null && vn == null) {
							failed = true;
							error.append("[Error] " + col.getColName() + " is not a number, ");
						}
						// compare number is within specified parameters
						v = vn;
						
						// For number columns specialUse holds limits around a ">" or "<" sign.
						if (v != null &&  specialUse!= null && specialUse.length() > 0) {
							String[] parts = new String[] {};

							// With ">", a lone number such as "10>" needs the value below 10, and
							// "a>b" needs a < v < b.
							if (specialUse.contains(">")) {
								parts = specialUse.split(">");
								// split drops the trailing empty part, so "10>" gives one part.
								if (parts.length == 1) {
									Number n1 = tryParseNumber(parts[0]);
									if (!(((Number)v).doubleValue() < n1.doubleValue())) {
										if (validationMandatory) {
											failed = true;
											error.append("[Error] " + col.getColName() + " is too small, ");
										}
										else {
											warning = true;
											error.append("[Warning] " + col.getColName() + " is too small, ");
										}
									}
								} else if (parts.length == 2) {
									// Both ends must be parseable numbers; otherwise the exception
									// is caught by the outer handler and the document becomes
									// Invalid.
									Number n1 = tryParseNumber(parts[0]);
									Number n2 = tryParseNumber(parts[1]);

									if (!(((Number)v).doubleValue() > n1.doubleValue())) {
										if (validationMandatory) {
											failed = true;
											error.append("[Error] " + col.getColName() + " is out of range, too small ");
										}
										else {
											warning = true;
											error.append("[Warning] " + col.getColName() + " is out of range, too small, ");	
										}
									}

									if (!(((Number)v).doubleValue() < n2.doubleValue())) {
										if (validationMandatory) {
											failed = true;
											error.append("[Error] " + col.getColName() + " is out of range, too large, ");
										}
										else {
											warning = true;
											error.append("[Warning] " + col.getColName() + " is out of range, too large, ");
										}
									}

								}
							} else if (specialUse.contains("<")) {
								// With "<", a lone number such as "10<" needs the value above 10,
								// and "a<b" needs the value outside the range: "0<100" flags 50.
								parts = specialUse.split("<");
								if (parts.length == 1) {
									Number n1 = tryParseNumber(parts[0]);
									if (!(((Number)v).doubleValue() > n1.doubleValue())) {
										if (validationMandatory) {
											failed = true;
											error.append("[Error] " + col.getColName() + " is too large, ");
										}
										else {
											warning = true;
											error.append("[Warning] " + col.getColName() + " is too large, ");
										}
									}
								} else if (parts.length == 2) {// range
									Number n1 = tryParseNumber(parts[0]);
									Number n2 = tryParseNumber(parts[1]);

									if (((Number)v).doubleValue() > n1.doubleValue() && ((Number)v).doubleValue() < n2.doubleValue()) {
										if (validationMandatory) {
											failed = true;
											error.append("[Error] " + col.getColName() + " is not out of range, ");
										}
										else {
											warning = true;
											error.append("[Warning] " + col.getColName() + " is not in out of range, ");
										}
									}
								}
							}
						}

					} else if (v != null && displayType.equals("boolean")) {
						// Boolean.parseBoolean turns any text other than "true" (ignoring case)
						// into false, not null, so only values that are neither text nor Boolean
						// fail. A true value is left as given; others are replaced by the parsed
						// Boolean or null.
						if (!Boolean.TRUE.equals(tryParseBoolean(v))) {
							Boolean vn = tryParseBoolean(v);
							if (v != null && vn == null) {
								failed = true;
								error.append("[Error] " + col.getColName() + " is not a boolean, ");
							}
							v = vn;
						}
					} else if (v != null && displayType.equals("image")) {
						try {
							// The value must be text forming a valid URL; any other type fails the
							// cast and is reported as not a url.
							new URL((String) v);
						} catch (Exception e) {
							failed = true;
							error.append("[Error] " + col.getColName() + " is not a url, ");
						}
					} else if (displayType.startsWith("table:")) {
						if (v != null) {
							// A display type such as "table:customers!Customer" names a collection
							// ("undefined" or this collection's own name mean this one) and a
							// table of this schema. The value is looked up in that table's key
							// field, and no record means the link is invalid. Without exactly one
							// "!", nothing is checked.
							String[] bits = displayType.substring(6).split("!");
							
							if (bits.length == 2) {
								ICollection icoll = this;
								if (!bits[0].trim().equalsIgnoreCase("undefined") && !bits[0].trim().equalsIgnoreCase(this.getCollectionName())) {
									icoll = parent.getCollection(bits[0].trim());
								}
								
								String k = getSchDoc().getTable(bits[1].trim()).getKeyField();
								DBCursor c = icoll.find(new Document(k, v));
								
								if (c.count() == 0) {
									failed = true;
									error.append("[Error] " + col.getColName() + " is not a valid " + bits[1] + ", ");
								}
							}
							
						}
						else {
							if (validationMandatory) {
								failed = true;
								error.append("[Error] " + col.getColName() + " is a blank link, ");
							}
							else {
								error.append("[Warning] " + col.getColName() + " is a blank link, ");
								warning = true;
							}
						}
					}
				}
				
				// Written back even when unchanged, so a converted date, number or boolean
				// replaces the raw value.
				doc.setProjection(col.getColName(), v);
			}
		} catch (Exception e) {
			failed = true;
			error.append(e.toString());
			
			return doc;
		} finally {
			if (error.length() > 0) {
				doc.append("Error", error.toString());
			} else {
				doc.append("Error", "");
			}

			if (failed) {
				doc.append("Status", "Invalid");
			}
			else if (warning) {
				doc.append("Status", "Warning");
			}
			else {
				doc.append("Status", "Valid");
			}
			
			doc.append("Table", table.getTableName());
		}

		return doc;
	}
	
	/**
	 * Strings are parsed with the given format when there is one, otherwise with Date.parse. Longs
	 * are epoch milliseconds and Dates pass through. Anything else, and any parse failure, gives
	 * null.
	 */
	private Date tryParseDate(String dateformat, Object in) {
		try {
			if (in instanceof String) {
				if (dateformat != null) {
					if (dateformat != null) {
						DateFormat df = new SimpleDateFormat(dateformat);

						return df.parse((String)in);
					}
					
					return null;
				}
				else {
					try {
						return new Date(Date.parse((String)in));
					} catch(Exception e) {
						return null;
					}
				}
			} else if (in instanceof Long) {
				return Date.from(Instant.ofEpochMilli(((Long)in)));
			}
			else if (in instanceof Date) {
				return (Date)in;
			}
		} catch(Exception e) {
			return null;
		}
		
		return null;
	}

	/**
	 * A string is tried as a double first, so "42" returns 42.0; the float, long and int attempts
	 * run only after that fails, and "abc" gives null. Long, Integer, Double and Float pass
	 * through; other types, null included, give null.
	 */
	private Number tryParseNumber(Object in) {
		if (in instanceof String) {
			try {
				return Double.parseDouble((String)in);
			} catch(Exception e1) {
				try {
					return Float.parseFloat((String)in);
				}catch(Exception e2) {
					try {
						return Long.parseLong((String)in);
					} catch (Exception e3) {
						try {
							return Integer.parseInt((String)in);
						} catch (Exception e4) {
							return null;
						}
					}
				}
			}
		}
		
		if (in instanceof Long) {
			return ((Long)in).longValue();
		}
		if (in instanceof Integer) {
			return ((Integer)in).intValue();
		}
		if (in instanceof Double) {
			return ((Double)in).doubleValue();
		}
		if (in instanceof Float) {
			return ((Float)in).floatValue();
		}
		
		return null;
	}

	/**
	 * Text gives true only for "true" ignoring case and false otherwise; Booleans pass through;
	 * other types give null.
	 */
	private Boolean tryParseBoolean(Object in) {
		if (in instanceof String) {
			try {
				return Boolean.parseBoolean((String)in);
			} catch(Exception e) {
				return null;
			}
		}
		if (in instanceof Boolean) {
			return (Boolean)in;
		}
		
		return null;
	}

	/**
	 * Validates each input document in parallel against the table named by the option.
	 */
	@Override
	public Stream<Document> validate(String options, Stream<Document> in, Document globalOptions) {
		if (in != null) {
			// The table name has double quotes, single quotes and backslashes removed first, so
			// "\"Customer\"" names Customer; an unknown table returns null rather than a stream.
			final ITable table = getSchDoc().getTable(options.replaceAll("\\\"|\\\\|\\'", ""));
			
			if (table != null) {
				return in.parallel().map(doc -> validate(table, doc));
			}
		}
		
		return null;
	}
	
	/**
	 * Every document passes through unchanged. For each whose Status is anything but Valid
	 * (ignoring case), a task is built from the "Message" option, dated now and due
	 * "TimeFrameDays" days later, and saved. The stream is lazy, so tasks are saved only as it is
	 * consumed.
	 */
	@Override
	public Stream<Document> task(Document options, Stream<Document> in, Document globalOptions) {
		if (in != null) {
			return in.map(doc -> {
				if (doc.containsKey("Status")) {
					String status = doc.getString("Status");
					
					if (!status.equalsIgnoreCase("Valid")) {
						Document task = new Document();
						
						String attr = options.getString("Message");
						
						// Each $path token of the message is replaced by that path's value in the
						// document, for example "Check $name" becomes "Check " followed by the
						// name.
						if (attr.contains("$")) {
							StringBuilder sb = new StringBuilder();
							
							for (String token : tokenise(attr)) {
								if (token.startsWith("$")) {
									sb.append(doc.getProjection(token.substring(1)));
								}
								else {
									sb.append(token);
								}
							}
							
							attr = sb.toString();
						}
						task.append("Task", attr);
						
						Calendar c = Calendar.getInstance();
						// Created and Due are written as GMT strings from the same Calendar, Due
						// after adding the days.
						task.append("Created", c.getTime().toGMTString());
						
						// A missing or non-numeric TimeFrameDays leaves Due equal to Created, and
						// "2.5" adds 2 days, since the count is truncated to an int.
						Number days = tryParseNumber(options.getString("TimeFrameDays"));
						
						if (days != null) {
							c.add(Calendar.DATE, days.intValue());
						}
						
						task.append("Due", c.getTime().toGMTString());
						task.append("Tablename", "["+doc.getString("Table")+"]");
						task.append("Resolved", "false");
						task.append("Table", "Tasks");
						task.append("Type", status);
						task.append("Comment", doc.getString("Error"));
						
						// The task id joins the document's _id with its hash code, so a changed
						// document yields a new task id.
						if (doc.get("_id") != null) {
							task.append("Nodes", List.of(doc.getString("_id")));
							task.append("_id", doc.getString("_id")+doc.hashCode());
						}
						else {
							task.append("_id", ""+doc.hashCode());
						}
						
						// With "overrite" set the task is always saved. Otherwise it is saved when
						// no task has that id or the stored one is not resolved, so a resolved
						// task is left alone.
						if (options.containsKey("overrite") && options.getBoolean("overrite", false)) {
							saveTask(task);
						}
						else {
							DBCursor cc = findTasks(new Document("_id", task.getString("_id")));
							
							if (!cc.hasNext()) {
									saveTask(task);
							}
							else {
								Document d =cc.first();
								if (!d.getBoolean("Resolved", false)) saveTask(task);
							}	
						}
					}
				}
				
				return doc;
			});
		}
		
		return null;
	}
	
	/**
	 * Splits text into plain runs and $-tokens. A token starts at "$" and ends before a space,
	 * comma, semicolon, parenthesis or colon, which begins the next plain run. Example: "Fix
	 * $name, now" gives "Fix ", "$name" and ", now". The run before a "$" is always added, so text
	 * starting with "$" gives a leading empty string.
	 */
	private List<String> tokenise(String attr) {
		char[] ca = attr.toCharArray();
		
		List<String> tokens = new ArrayList<String>();
		
		StringBuilder sb = new StringBuilder();
		
		boolean intoken = false;
		
		for (int i=0; i< ca.length; i++) {
			// A second "$" inside a token ends the first token, so "$a$b" gives "", "$a" and "$b".
			if (ca[i] == '$') {
				tokens.add(sb.toString());
				sb.setLength(0);
				intoken = true;
			}
			
			if (intoken  && (ca[i] == ' ' 
				|| ca[i] == ','
				|| ca[i] == ';'
				|| ca[i] == ')'
				|| ca[i] == '('
				|| ca[i] == ':'
				)) {
				
				intoken = false;
				tokens.add(sb.toString());
				sb.setLength(0);
			}
			
			sb.append(ca[i]);
		}
		
		// Whatever is left at the end becomes the last token.
		if (sb.length()>0) tokens.add(sb.toString());
		
		
		return tokens;
	}

	/**
	 * Scores every pair of distinct documents and keeps pairs scoring at least the "score" option
	 * (0 by default), then merges kept pairs into clusters. Example: pairs A-B, B-C and D-E give
	 * clusters {A, B, C} and {D, E}. Documents never kept in a pair belong to no cluster. Each
	 * output document carries the cluster number as _id, its size and its documents, in no set
	 * order because they go into a HashSet. Every document needs an _id, since the ids are
	 * compared.
	 */
	@Override
	public Stream<Document> cluster(Document options, Stream<Document> in, Document globalOptions) {
		if (in != null) {
			if (options == null) options = new Document();
			
			double score = 0;
			
			if (options.containsKey("score")) score = options.getDouble("score");
		
			Map<String, Document> results = new HashMap<String, Document>();
			
			List<Document> docs = in.collect(Collectors.toList());
			
			for (Document prep : docs) {
				prep.append("standardized", this.localCollection.standardise(prep));
			}
			
			// The reverse of a pair already kept is skipped, so each unordered pair is scored at
			// most once.
			for (Document filter : docs) {
				for (Document current : docs) {
					if (!current.getString("_id").equalsIgnoreCase(filter.getString("_id"))
							&& !results.containsKey(current.getString("_id")+"/"+filter.getString("_id"))) {
						Document result = score(filter, current, false);
						if (result == null) continue;
						result.append("from", filter.getString("_id"));
						result.append("to", current.getString("_id"));
						if (result.getDouble("score") >= score) {
							results.put(filter.getString("_id")+"/"+current.getString("_id"), result);
						}
					}
				}
			}
			
			// Maps each document id to its cluster number; numbers start at 1 and grow only when a
			// pair touches no known cluster.
			Map<String,Long> clusters = new HashMap<String, Long>();
			long clusterID = 0;
			
			for (Document result : results.values()) {
				long currentClusterFrom = -1;
				long currentClusterTo = -1;
				
				if (clusters.containsKey(result.getString("from"))) {
					currentClusterFrom = clusters.get(result.getString("from")).longValue();
				}
				
				if (clusters.containsKey(result.getString("to"))) {
					currentClusterTo = clusters.get(result.getString("to")).longValue();
				}
				
				// When both ends already have clusters, every id in the from cluster is relabelled
				// to the to cluster, joining the two.
				if (currentClusterTo != -1 && currentClusterFrom != -1) {
					for (String key : clusters.keySet()) {
						// The map holds Long values compared to a long, so each is unboxed and
						// compared by value.
						if(clusters.get(key) == currentClusterFrom) {
							clusters.replace(key, currentClusterTo);
						}
					}
					
					clusters.put(result.getString("to"), currentClusterTo);
					clusters.put(result.getString("from"), currentClusterTo);
				}
				else if (currentClusterTo != -1) {
					clusters.put(result.getString("to"), currentClusterTo);
					clusters.put(result.getString("from"), currentClusterTo);
				}
				else if (currentClusterFrom != -1) {
					clusters.put(result.getString("to"), currentClusterFrom);
					clusters.put(result.getString("from"), currentClusterFrom);
				}
				else {
					clusterID++;
						
					clusters.put(result.getString("to"), clusterID);
					clusters.put(result.getString("from"), clusterID);
				}
			}
			
			// sortedmap orders ids by ValueComparator over the cluster map. A new cluster document
			// starts whenever the cluster number changes, so grouping relies on that order putting
			// equal numbers next to each other.
			ValueComparator byCluster = new ValueComparator(clusters);
	        TreeMap<String, Long> sortedmap = new TreeMap<String, Long>(byCluster);
	        sortedmap.putAll(clusters);
	        
	        long lastCluster = -1;
	        
	        Set<Document> ret = new HashSet<Document>();
	        ArrayList<Document> cluster = new ArrayList<Document>();
	        
	        for (String node : sortedmap.keySet()) {
	        	long clusterNo = clusters.get(node);
	        	
	        	if (clusterNo != lastCluster && lastCluster != -1) {
	        		ret.add(new Document("_id", lastCluster).append("size", cluster.size()).append("cluster", cluster));
	        		cluster = new ArrayList<Document>();
	        		
	        	}
	        	cluster.add(getDocument(node));
	        	
	        	lastCluster = clusterNo;
	        }
	 
	        // The last cluster has no following change to close it, so it is added here.
	        if (lastCluster != -1 && cluster.size() > 0) {
	        		ret.add(new Document("_id", lastCluster).append("size", cluster.size()).append("cluster", cluster));
	        }
	        
			return ret.parallelStream();
		}
		
		return null;
	}

	/**
	 * Saves each input document to the collection returned by createCollection(target) and returns
	 * the documents too, unless "noOutput" is true. This runs eagerly: every save happens before
	 * the stream is returned.
	 */
	@Override
	public Stream<Document> out(String target, Stream<Document> in, Document options) {
		ICollection targetCollection = parent.createCollection(target);
	
		ArrayList<Document> out = new ArrayList<Document>();
		
		in.forEach(doc -> {
			targetCollection.save(doc);
			
			if (!options.containsKey("noOutput") || !options.getBoolean("noOutput", false)) out.add(doc);
		});
		
		return out.stream();
	}
	
	/**
	 * For each document with both an idField and a parentField value, finds the record with that
	 * id and the one with the parent id in this collection and saves relationships between their
	 * _ids. Direction "TO" links child to parent, "FROM" parent to child, and "BOTH" (the default)
	 * does both. The stream is lazy, so relationships are saved as it is consumed.
	 */
	@Override
	public Stream<Document> writeRel(Document options, Stream<Document> in, Document globalOptions) {
		String direction = options.getString("direction");
		
		if (direction == null) direction = "BOTH";
		final String _direction = direction;
		
		final String idField = options.getString("idField");
		final String parentField = options.getString("parentField");
		String relTypeField = "relType";
		if (options.containsKey("relTypeField")) {
			relTypeField = options.getString("relTypeField");
		}
		final String relType = options.getString("relType");
		final String _relTypeField = relTypeField;
		
		return in.map(doc -> {
			String id = doc.getString(idField);
			String parentId = doc.getString(parentField);
			
			if (id != null && parentId != null) {
				Document thisDoc = find(new Document(idField, id)).first();
				Document parentDoc = find(new Document(idField, parentId)).first();
				
				String _relType = relType;
				
				if (thisDoc != null && parentDoc != null) {
					
					// The document's own relTypeField value, when present, overrides the relType
					// option for that document.
					if (doc.containsKey(_relTypeField)) {
						_relType = doc.getString(_relTypeField);
					}
					
					Set<Document> related = new HashSet<Document>(); 
					if (_direction.equalsIgnoreCase("BOTH") || _direction.equalsIgnoreCase("TO")) {
						Document relationship = new Document("relType", _relType);
						relationship.append("fromCol", thisDoc.getString("_id"));
						relationship.append("toCol",parentDoc.getString("_id"));
						related.add(saveRelationship(relationship));
					}
					if (_direction.equalsIgnoreCase("BOTH") || _direction.equalsIgnoreCase("FROM")) {
						Document relationship = new Document("relType", _relType);
						relationship.append("fromCol", parentDoc.getString("_id"));
						relationship.append("toCol",thisDoc.getString("_id"));
						related.add(saveRelationship(relationship));						
					}

					// The saved relationships are attached under the name given by the relType
					// option.
					doc.append(relType, related);
				}
			}
			return doc;
		});

	}

	/**
	 * Without an input stream the filter runs as a query on every replica through findStream;
	 * otherwise each input document is tested in parallel with ICollection.filter.
	 */
	@Override
	public Stream<Document> match(Document filter, Stream<Document> in, Document options) {
		if (in == null) return findStream(filter);
		
		return in.parallel().filter(doc -> {
			return ICollection.filter(doc, filter);
		});
	}

	/**
	 * Diagnoses fuzzy indexes and standardisation; the input stream is drained and not used
	 * otherwise. Without "Index" or "Standardize" the result is null.
	 */
	@Override
	public Stream analyse(Document fuzzyOptions, Stream<Document> in, Document options) {
		if (in != null) {
			in.collect(Collectors.toList());
		}
		ArrayList<Document> ret = new ArrayList<Document>();
		
		if (fuzzyOptions.containsKey("Index")) {
			IIndex index = getSchDoc().getIndex(fuzzyOptions.getString("Index"));
			
			if (fuzzyOptions.containsKey("InspectKey")) {
				// Lists the documents under index keys that begin with the index name, ":", the
				// key and "|"; for index "NAME1" and key "SMITH" the prefix is "NAME1:SMITH|".
				Document entries = getIndexPrefixSubMap(index.getIndexName(), index.getIndexName()+":"+fuzzyOptions.getString("InspectKey")+"|" , true);
				return entries.values().stream().map(id -> getDocument(id));
			}
			else if (fuzzyOptions.containsKey("GenerateKeyForID")) {
				// Lists the match keys the given record would produce for this index, using the
				// table named in the record.
				Document doc = getDocument(fuzzyOptions.get("GenerateKeyForID"));
				
				String tableName = doc.getString("Table");
				
				ITable table = getSchDoc().getTable(tableName);
					
				java.util.Collection<String> useKeyList = getMatchKeys(doc, table, index, false);
					
				for (String k : useKeyList) {
					ret.add(new Document("Key", k));
				}
				return ret.stream();
			}
			else {
				// Lists every key held by more than one record with its count, plus a final
				// "ALLOTHERS" row, sorted ascending by count.
				Document mapout = keyCount(fuzzyOptions.getString("Index"));
				
				long mcount=0;
				
				if (mapout != null) {
					for (Object key : mapout.keySet()) {
						if ((long)mapout.get(key) > 1) {
							ret.add(new Document("key", (String)key).append("count", mapout.get(key)));
						}
					}
				}
				ret.add(new Document("key", "ALLOTHERS").append("count", mcount));
			}
			
			return sort(new Document("count", 1), ret.stream(), new Document());
		}
		
		// With "Standardize": "StandardizeForID" returns the record's computed standardised form,
		// and "InspectStandardized" compares it with the stored one. Otherwise concept counts are
		// listed with a total document count, sorted by count.
		if (fuzzyOptions.containsKey("Standardize")) {
			String std = fuzzyOptions.getString("Standardize");
			
			if (fuzzyOptions.containsKey("StandardizeForID")) {
				Document doc = getDocument(fuzzyOptions.get("StandardizeForID"));
		
				
				Document standardised = this.localCollection.standardise(doc);
				
				ret.add(standardised);
				
				return ret.stream();
			}
			else if (fuzzyOptions.containsKey("InspectStandardized")) {
				Document doc = getDocument(fuzzyOptions.get("InspectStandardized"));
				if (doc == null) {
					ret.add(new Document("Cause", "Record not found by ID"));
				}
				else {
					
					// Reads the stored standardised form from "STD_1" and scores it against a
					// freshly computed one.
					Document storedStandardised = getStandardised("STD_1",fuzzyOptions.getString("InspectStandardized"));
					Document standardised = this.localCollection.standardise(doc);
					
					ret.add(standardised.append("Origin", "CALCULATED"));
					
					if (storedStandardised != null) {
						ret.add(storedStandardised.append("Origin", "STORED"));
					}
					
				
					Document mr = score(doc.append("standardized", standardised), new Document("standardized", storedStandardised).append("Table", 
							doc.getString("Table")),
							false
							);
					
					// Without a score result, or with a score other than 100, a rebuildIndex call
					// on this collection with the Standardize option's name is suggested. A score
					// of exactly 100 reports no action.
					if (mr == null || mr.getDouble("score") != 100) {
						
						Document r = new Document("Action", "db."+definition.getString("Name")+".rebuildIndex(\""+std+"\")");
						
						if (mr != null && storedStandardised != null) {
							r.append("Cause", "Stored Standardised value was out of date, score="+mr.getDouble("score"));
						}
						else {
							r.append("Cause", "Stored Standardised value was not found");
						}
						
						ret.add(r);
					}
					else if (mr != null || mr.getDouble("score") == 100){
						Document r = new Document("Action", "NONE");
						r.append("Cause", "Stored Standardised value was correct, score="+mr.getDouble("score"));
						ret.add(r);
					}
				}
				
				return ret.stream();
			}
			else {
				Document mapout = new Document();
				
				mapout = conceptCount(std);
				
				for (Object key : mapout.keySet()) {
					ret.add(new Document("concept", (String)key).append("count", mapout.get(key)));
				}
				
				// The total is the whole collection's count, merged across replicas as count()
				// does.
				ret.add(new Document("concept", "total_documents").append("count", count(new Document())));
				
				return sort(new Document("count", 1), ret.stream(), new Document());
			}
		}
	
		return null;
	}

	/**
	 * Applies spinOut to each document in parallel and drops the documents it rejects.
	 */
	@Override
	public Stream<Document> spinOut(Document spinOptions, Stream<Document> in, Document options) {
		
		if (in != null) {
			return in.parallel().map(doc -> spinOut(doc, spinOptions))
			.filter(doc -> doc != null);
		}
		
		return null;
	}
	
	@Override
	public Stream<Document> getRelated(Document spinOptions, Stream<Document> in, Document options) {
		
		if (in != null) {
			return in.parallel().map(doc -> getRelated(doc, spinOptions))
			.filter(doc -> doc != null);
		}
		
		return null;
	}
	
	/**
	 * Starting from the given document, repeatedly follows the first relationship of relType
	 * ("parent" by default) leading out of the current document. The document it points to is
	 * appended each time, and the loop stops when none remains. The list starts with the stored
	 * copy of from.
	 */
	@Override
	public DBCursor traverseTop(Document from, String relType) {
		if (relType == null) relType="parent";
		Document relFilter = new Document("relType", relType).append("fromCol", from.get("_id"));
		
		List<Document> list = new ArrayList<Document>();
		
		list.add(getDocument(from.getString("_id")));
		
		DBCursor c = null;
		
		// Each step moves fromCol in the same filter document to the target just reached.
		do {
			c = findRelationships(relFilter);
			
			Optional<Document> first = c.stream().findFirst();
			
			if (first.isPresent()) {
				Document doc = first.get();
				relFilter.append("fromCol", doc.get("toCol"));
				
				list.add(getDocument(doc.getString("toCol")));
			}
			else {
				c = null;
			}
		} while (c != null);
		
		return new DBCursor(list);
	}

	/**
	 * Attaches the documents related to doc under "into" (default "children"). Direction -1
	 * follows only relationships where doc is "fromCol", 1 only where it is "toCol", and 0 both.
	 * "_idName" renames _id to that field on every returned document, and "nameField" copies that
	 * field into "name".
	 */
	private Document getRelated(Document doc, Document relOptions) {
		String relType = null;
		
		String into = "children";
		
		String idField = "_id";
		
		String nameField = null;
		
		int recurseLevels = 1;
		int currentLevel = 0;
		int direction = 0;
		
		if (relOptions != null) {
			if (relOptions.containsKey("relType")) {
				relType = relOptions.getString("relType");
			}
	
			if (relOptions.containsKey("_idName")) {
				idField = relOptions.getString("_idName");
			}
			
			if (relOptions.containsKey("into")) {
				into = relOptions.getString("into"); 
			}
			
			if (relOptions.containsKey("nameField")) {
				nameField = relOptions.getString("nameField"); 
			}
			
			if (relOptions.containsKey("recurse")) {
				recurseLevels = relOptions.getInteger("recurse");
			}
			
			if (relOptions.containsKey("level")) {
				currentLevel = relOptions.getInteger("level");
			}
			
			if (relOptions.containsKey("direction")) {
				direction = relOptions.getInteger("direction");
			}
		}
		else {
			relOptions = new Document();
		}
		
		
		Set<Document> list = new HashSet<Document>();
		
		List<Document> orlist = new ArrayList<Document>();
		
		// A direction of 0 satisfies both tests, so both sides are searched through one $or
		// filter.
		if (direction <= 0) {
			orlist.add(new Document("fromCol", doc.get("_id")));
		}
		if (direction >= 0) {
			orlist.add(new Document("toCol", doc.get("_id")));
		}
		
		Document filter = new Document("$or", orlist);
		
		if (relType != null) filter.append("relType", relType);
		
		DBCursor c = findRelationships(filter);
		
		currentLevel++;
		
		// a copy: the level stays with this document, not with the caller's options
		relOptions = new Document((Map) relOptions).append("level", currentLevel);
		
		while (c.hasNext()) {
			Document rel = c.next();
			
			// The other end of each relationship is whichever side is not doc's _id, compared
			// ignoring case.
			String toID = rel.getString("toCol");
			
			if (toID.equalsIgnoreCase(doc.getString("_id"))) {
				toID = rel.getString("fromCol");
			}
			
			Document toDoc = getDocument(toID);
			
			if (toDoc != null) {
				// Expansion continues while the new level is below "recurse" (default 1, so only
				// direct relations). With recurse 3, relations three steps away are attached but
				// not expanded further.
				if (currentLevel < recurseLevels) {
					toDoc = getRelated(toDoc, relOptions.append("level", currentLevel));
				}
				
				// The id field of each related document is renamed after its own expansion has
				// already used "_id".
				if (!idField.equalsIgnoreCase("_id")) {
					toDoc.remove("_id");
					toDoc.append(idField, toID);
				}
				
				if (nameField != null) toDoc.append("name", toDoc.getString(nameField));
				
				list.add(toDoc);
			}
		}
		
		doc.append(into, list);
		
		if (!idField.equalsIgnoreCase("_id")) {
			doc.append(idField, doc.get("_id"));
			doc.remove("_id");
		}
		
		if (nameField != null) doc.append("name", doc.getString(nameField));
		
		return doc;
	}


	/**
	 * Passes the document to the local collection's match and returns the same document.
	 */
	private Document rematch(Document doc, Document rematchOptions) {
		localCollection.match(doc);
		return doc;
	}

	@Override
	public Stream<Document> rematch(Document rematchOptions, Stream<Document> in, Document options) {
		
		if (in != null) {
			return in.parallel().map(doc -> rematch(doc, rematchOptions));
		}
		
		return null;
	}
	
	/**
	 * For each relationship leaving doc, of relationshipType when given, adds a document holding
	 * the listed "fields" projected from the related record. With joinType "Inner" (the default) a
	 * document without relationships is dropped; "Outer" keeps it with an empty list; any other
	 * join type drops every document. Null options drop the document too.
	 */
	private Document spinOut(Document doc, Document spinOptions) {
		if (spinOptions != null) {
			String type = "Inner";
			
			if (spinOptions.containsKey("joinType")) {
				type = spinOptions.getString("joinType");
			}
			
			String relType = spinOptions.getString("relationshipType");
			String into = spinOptions.getString("into");
			List<String> projectors = (List<String>)spinOptions.getList("fields");
			
			List<Document> list = new ArrayList<Document>();
			
			Document filter = new Document("fromCol", doc.get("_id"));
			
			if (relType != null) filter.append("relType", relType);
			
			DBCursor c = findRelationships(filter);
			
			// The list goes under "into", or under the relationship type when into is missing.
			if (into == null) into = relType;
			
			while (c.hasNext()) {
				Document rel = c.next();
				
				Document to = new Document();
				
				// The related record is fetched once per projected field.
				for (String projField : projectors) {
				
					String toID = rel.getString("toCol");
					
					Document toDoc = getDocument(toID);
					
					if (toDoc != null) {
						Object proj = toDoc.getProjection(projField);
						
						to.append(projField, proj);
					}
				}
				
				list.add(to);
			}
			
			doc.append(into, list);
			
			if (type.equalsIgnoreCase("Inner") && list.size() > 0
					|| type.equalsIgnoreCase("Outer")) {
			
				return doc;
			}
		}
		
		return null;
	}

	/**
	 * Each document with a "cluster" list is collapsed into one, and the list is removed from it.
	 * Documents without a cluster are mapped to null and stay in the stream as nulls.
	 */
	@Override
	public Stream<Document> coerce(Document options, Stream<Document> in, Document globalOptions) {
		if (in != null) {
			if (options == null) options = new Document();
			
			final Document _options = options;
			
			return in.parallel().map(doc -> {
				// Each member is standardised; for every concept (all standardised concepts, or
				// only those named in "concepts") its comparator words are joined with spaces and
				// written to the document. Later members and items overwrite earlier ones.
				if (doc.containsKey("cluster")) {
					List<Document> cluster = doc.getList("cluster");
					
					doc.remove("cluster");
					// Each cluster marks its own copy of the projection done.
					Document projections = _options.getAsDocument("projection");
					
					for (Document cldoc : cluster) {
						Document std = this.localCollection.standardise(cldoc);
						
						Set keySet = std.keySet();
						
						if (_options.containsKey("concepts")) {
							keySet = _options.getAsDocument("concepts").keySet();
						}
						
						for (Object purpose : keySet) {
							for (Object standardizedItem : MatchRule.deserialise(std.getList((String) purpose))) {
								StringBuilder value = new StringBuilder();
								
								for (String v : ((Standardized)standardizedItem).getComparitorWords()) {
									value.append(v+" ");
								}
								
								doc.append((String)purpose, value.toString().trim());
							}	
						}
						
						if (projections != null) {
							for (Object key : projections.keySet()) {
								String projType = projections.getString((String)key);
								
								// "first" (also "1" or no value) takes the first member that has
								// the field, and that projection entry is then set to "done".
								// "done" is neither "first" nor "last", so later members are not
								// copied for that key.
								if (projType == null || projType.equalsIgnoreCase("1")) projType = "first";
								
								if (projType.equalsIgnoreCase("first")) {
									if (cldoc.get(key) != null) {
										doc.append((String)key, cldoc.get(key));
										
										projections.replace(key, "done");
									}
									
								}
								else {
									// "last" takes the last member that has the field, since each
									// later member overwrites it.
									if (projType.equalsIgnoreCase("last")) {
										if (cldoc.get(key) != null) {
											doc.append((String)key, cldoc.get(key));
										}
										
									}
								}
							}
						}
					}
					return doc;
				}

				return null;
			});
		}
		
		return null;
	}

	/**
	 * Routes each input document to every branch whose filter it satisfies, so one document can
	 * land in several lists. Each branch key is a document holding its "pipeline" (empty when none
	 * is given) and the global options. The returned map holds one list per branch, empty when
	 * nothing matched.
	 */
	@Override
	public Map<Document, List<Document>> split(
			List<Document> splitter, 
			Stream<Document> in, 
			Document globalOptions) {
		
		if (in != null) {
			// A null splitter means a single branch with an empty filter and an empty pipeline.
			if (splitter == null) {
				splitter = new ArrayList<Document>();
				splitter.add(new Document("filter", new Document()));
			}
			
			// Keyed by identity: paths with equal pipelines stay apart.
			Map<Document, Document> groupBy = new IdentityHashMap<Document, Document>();
			
			// Each splitter entry is a Map, wrapped in a new Document before its keys are read.
			for (Map splitStepObj : splitter) {
				Document splitStep = new Document(splitStepObj) ;
				Document pipeline = null;
				Document filter = null;
				
				if (splitStep.containsKey("pipeline")) {
					pipeline = new Document("pipeline",splitStep.getList("pipeline")).append("options", globalOptions);
				}
				else {
					pipeline = new Document("pipeline",new ArrayList()).append("options", globalOptions);
				}
				
				if (splitStep.containsKey("filter")) {
					filter = splitStep.getAsDocument("filter");
				}
				else {
					filter = new Document();
				}
				
				groupBy.put(pipeline, filter);
			}
			
			Map<Document, List<Document>> ret = new IdentityHashMap<Document, List<Document>>();
			
			for (Document pipeline : groupBy.keySet()) ret.put(pipeline, new ArrayList<Document>());
				
			// Filled sequentially by the stream's forEach into plain ArrayLists.
			in.forEach(doc -> {
				for (Document pipeline : groupBy.keySet()) {
					Document filter = groupBy.get(pipeline);
					if (ICollection.filter(doc, filter)) {

						ret.get(pipeline).add(doc);
					}
				}

			}); 

			return ret;
		}
		
		return null;
	}

	/**
	 * Builds a new document holding only the paths whose option value is 1, each read with
	 * getProjection. The path string itself becomes the key, so "a.b" becomes a top-level key
	 * "a.b". Fields set to 0 or anything else, _id included, are left out.
	 */
	@Override
	public Stream<Document> project(Document options, Stream<Document> in, Document globalOptions) {
		if (in != null) {
			if (options == null) options = new Document();
			
			final Document _options = options;
			
			return in.parallel().map(doc -> {
				Document ret = new Document();
				
				for (Object member : _options.keySet()) {
					if (_options.getInteger((String)member, 0) == 1) {
						ret.append((String)member, doc.getProjection((String)member));
					}
				}
				
				return ret;
			});
		}
		
		return null;
	}

	/**
	 * Compiles the statements into one Nashorn script that assigns each expression to target[name]
	 * and returns JSON.stringify(target). The engine is shared by all documents of the stream. A
	 * script error prints its stack trace and passes the input document through unchanged.
	 */
	@Override
	public Stream<Document> script(final Document scriptStatements, Stream<Document> in, final Document metadata) {
		StringBuilder sb = new StringBuilder("var target={};\n");
		
		for (Object target : scriptStatements.keySet()) {
			// For example {total: "price*qty"} adds the line target['total'] =price*qty; the
			// expression text is inserted as it stands.
			sb.append("target['"+(String)target+"'] ="+scriptStatements.get(target)+";\n");
		}
		sb.append("JSON.stringify(target);");
		
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
		
		final String script = sb.toString();
		
		return in.map(doc -> {
			try {
				Bindings bindings = new SimpleBindings();
				
				// Fields with non-empty names and non-null values become script variables of the
				// same name.
				for (Object source : doc.keySet()) {
					if (source != null && ((String)source).length() > 0 && doc.get(source) != null) {
						bindings.put((String)source, doc.get(source));
					}
				}
				
				String output = (String)engine.eval(script,bindings);
				
				Document dout = Document.parse(output);
				
				// The flat JSON output is rebuilt into nested documents and lists, guided by the
				// metadata when given.
				return expandDoc(dout, metadata == null ? new Document() : metadata);
				
			} catch (ScriptException e) {
			
				e.printStackTrace();
			}
			
			return doc;
		});
	}

	// Adds empty documents to list until it has an element at index.
	private static void growTo(ArrayList list, int index) {
		while (list.size() <= index) {
			list.add(new Document());
		}
	}

	// The holder's list under part, or a new one; get gives a copy of a list, so the list is put back.
	private static Object listIn(Document holder, String part) {
		Object list = holder.containsKey(part) ? holder.get(part) : new ArrayList();
		holder.append(part, list);
		return list;
	}

	/**
	 * Rebuilds nesting from flat keys such as "items[1].name". Each dot-separated part is looked
	 * up in metadata to decide whether it is a structure, a list or a value. Structures and lists
	 * are created once and reused by later keys. A value is written into the current document, or
	 * into element levelinstance of the current list, which is grown with empty documents as
	 * needed.
	 */
	private static Document expandDoc(Document flatdoc, Document metadata) {
		
		Document expanded = new Document();
		
		for (Object key : flatdoc.keySet()) {
	
			Object value = flatdoc.get(key);
			
			// Keys with null or empty-string values are skipped entirely.
			if (key == null || value == null || (value instanceof String && ((String)value).length() == 0)) continue;
		
			
			// Example: "items[1].name" is checked as "items" for its first part and as
			// "items.0.name" for its second.
			String[] parts = ((String)key).split("\\.");
			Object parent = expanded;
			
			String partInc = "";
			// The index of the part before: which element of the list that parent is.
			int levelinstance = 0;
			
			for (String part : parts) {
				partInc = partInc + part;
				
				// The metadata of a list's elements is its first element's.
				String colName = partInc.replaceAll("\\[[0-9]*?\\]$","").replaceAll("\\[[0-9]*?\\]",".0");
				
				String type = null;
				
				// Only a List or Map in the metadata makes a part a container; everything else is
				// written as a value.
				if (metadata.getProjection(colName) instanceof List) {
					type = "List";
				}
				else if (metadata.getProjection(colName) instanceof Map) {
					type = "Structure";
				}
				
				if (type == null || type.length() == 0) type = "text";
				
				int instance = 0;
				
				// A part such as "items[2]" is split into the name and the index 2; the index
				// applies to the next part, not this one.
				if (part.contains("[")) {
					String[] partSplit = part.split("\\[");
					part=partSplit[0];
					instance = Integer.parseInt(partSplit[1].replace("]", ""));
				}

				// A structure part reuses an existing document under that name or adds a new one,
				// in the parent document or in the indexed element of the parent list.
				if (type.equalsIgnoreCase("Structure")) {
					Object newParent = new Document();

					if (parent instanceof Document) {
						if (!((Document)parent).containsKey(part)) {
							((Document)parent).append(part, newParent);
						}
						else {
							newParent = ((Document)parent).get(part);
						}
					}
					else if (parent instanceof ArrayList) {
						// The list is grown so the element for levelinstance exists before it is
						// read.
						growTo((ArrayList)parent, levelinstance);

						Document listparent = (Document)((ArrayList)parent).get(levelinstance);
						Document existing = (Document)listparent.get(part);

						if (existing == null) {
							existing = new Document();
						}

						if (!listparent.containsKey(part)) {
							listparent.append(part, newParent);
						}
						else {
							newParent = existing;
						}
					}

					parent = newParent;
				} else if (type.equalsIgnoreCase("List")) {
					// A list part gets or creates its list in the parent document, or in the
					// indexed element of the parent list.
					Object newParent = new ArrayList();

					if (parent instanceof Document) {
						newParent = listIn((Document)parent, part);
					}
					else if (parent instanceof ArrayList) {
						growTo((ArrayList)parent, levelinstance);

						newParent = listIn((Document)((ArrayList)parent).get(levelinstance), part);
					}

					parent = newParent;
				} else {
					// A value part is written to the parent; in a list, an element that is not a
					// document is left unchanged.
					if (parent instanceof Document) {
						((Document)parent).append(part, value);
					}
					else if (parent instanceof ArrayList) {
						growTo((ArrayList)parent, levelinstance);
						Object element = ((ArrayList)parent).get(levelinstance);
						
						if (element instanceof Document) {
							((Document)element).append(part, value);
						}
					}
				}
				
				partInc = partInc + ".";
				// The index of this part becomes the element used by the next part.
				levelinstance = instance;
			}
		}
		
		return expanded;
	}

	/**
	 * Each match type document gets its name added under "Name" in place before it is returned.
	 */
	@Override
	public DBCursor getMatchTypes() {
		 Map<String, Document> mt = getSchDoc().getMatchTypes();
		
		 List<Document> out = new ArrayList<Document>();
		 for (String k : mt.keySet()) {
			 out.add(mt.get(k).append("Name",k));
		 }
		
		 return new DBCursor(out);
	}
	
	/**
	 * Flows are the files of this collection's folder ending in ".FLW", case ignored.
	 */
	@Override
	public DBCursor getFlows() {
		return getResources("FLW");
	}

	@Override
	public DBCursor getFlow(String name) {
		return getResource(name);
	}
	
	/**
	 * Books are the files ending in ".GML", case ignored.
	 */
	@Override
	public DBCursor getBooks() {
		return getResources("GML");
	}
	
	/**
	 * The folder is the application root path followed by "root", the database name and the
	 * collection name. A missing folder gives an empty cursor.
	 */
	private DBCursor getResources(String suffix) {
		File file = new File(IdentizaSettings.getApplicationRootPath("") + File.separator + "root" + File.separator + this.getDatabase().getName() + File.separator + this.getName());

		List<Document> out = new ArrayList<Document>();
		
		if (file.isDirectory()) {
			for (File d : file.listFiles()) {
				// The upper-cased file name is tested, so "a.flw" counts as FLW.
				if (d.isFile() && d.getName().toUpperCase().endsWith("."+suffix)) {
					// Each entry is the matching metadata document from the database's "$custom"
					// collection, by collection, database and file name, or a new one, with "Name"
					// and "Path" added.
					Document metadoc = parent.getCollection("$custom").find(new Document("collection", this.getName()).append("database", parent.getName()).append("name", d.getName())).first();
					
					if (metadoc == null) {
						metadoc = new Document();
					}
					
					metadoc.append("Name", d.getName()).append("Path", d.getAbsolutePath());
					
					out.add(metadoc);
				}
			}
		}
		
		return new DBCursor(out);
	}

	/**
	 * Reads the named file from the same folder as one JSON value and returns it as a
	 * single-document cursor; a missing file or a read or parse error gives null.
	 */
	private DBCursor getResource(String name) {
		File file = new File(IdentizaSettings.getApplicationRootPath("") + File.separator + "root" + File.separator + this.getDatabase().getName() + File.separator + this.getName() + File.separator + name);
		
		if (file.exists() && file.isFile()) {
		
			JsonParser parser = new JsonParser();
	
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				StringBuilder sb = new StringBuilder();
				// Lines are joined without separators before parsing.
				br.lines().sequential().forEach(line -> sb.append(line));
				JsonElement json = parser.parse(sb.toString());
				
				return new DBCursor(new Document(json));
			} catch (JsonIOException | JsonSyntaxException | IOException e) {
			
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * The replicas' delta streams are concatenated lazily, in map order.
	 */
	@Override
	public Stream<Document> getDeltas() {
		return replicaConnections.values().stream().map(collection -> collection.getDeltas()).flatMap(s -> s);
	}

	/**
	 * One document keyed by each node number as text, each value that node's collection
	 * definition.
	 */
	@Override
	public Stream<Document> getNodes() {
		Document out = new Document();
		
		for (Integer nodenum : replicaConnections.keySet()) {
			out.append(""+nodenum, replicaConnections.get(nodenum).getDefinition());
		}
		
		return Stream.of(out);
	}
}
