/*
 * Implements ICollection for a collection that lives on another node, passing nearly every call to
 * a MonsterClient connection aimed at that node's database and collection. The constructor may
 * first ask the node to create the database and collection, then records the names and keeps the
 * given connection as a template. getClient hands each calling thread a per-bucket clone, and
 * getClientInternal reconnects that clone if needed and points it at dbName and collName. Each
 * forwarding method calls getClient first and, when it yields null, returns a fallback instead: an
 * empty DBCursor, Stream or Document, zero, null, or nothing at all. Most stream stages gather the
 * client's result into a list before handing back a new stream, and a few members answer locally
 * with null, do nothing, or print a stack trace.
 */
package com.galbeno.monster.db;

import com.galbeno.identiza.entity.resolve.metadata.IIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One instance serves one collection on one node; the template connection and the two names are
 * set in the constructor, while the bucket map fills lazily as threads call in.
 */
public class CollectionRemote  implements ICollection , Serializable {
	
	/**
	 * Commands never go through the template directly: getClient clones it for each bucket, and
	 * disconnect closes it.
	 */
	private MonsterClient baseClient=null;
	/**
	 * Written onto the bucket client on every getClient call, not only when the clone is created,
	 * together with collName.
	 */
	private String dbName;
	private String collName;
	private int nodeNum;

	/**
	 * Keyed by thread id modulo 50, and Java thread ids are positive, so keys run from 0 to 49 and
	 * the map holds at most 50 clients.
	 */
	private  ConcurrentHashMap<Long,MonsterClient> bucketClients = new ConcurrentHashMap<>();
	
	// Each thread (bucketed by id modulo 50) reuses its own clone of the base client
	public MonsterClient getClient() {
		// Example: threads with ids 7, 57 and 107 all land in bucket 7 and are handed the same
		// client.
		long bucket =Thread.currentThread().getId()%50;
		 // Starts as null so that a failure anywhere in the try leaves null to return.
		 MonsterClient client =null;
		try {
			// Threads in one bucket share its client: MonsterClient sends one call at a time.
			if (bucketClients.containsKey(bucket)) {
				// A stored client is checked again on each call: it is reconnected if its
				// connection dropped and given dbName and collName again. If that fails, null is
				// returned for this call but the stored client stays in the map for the next try.
				client =getClientInternal(bucketClients.get(bucket));
			}else {
			// Each bucket gets its own clone because getClientInternal writes database and
			// collection onto the client it is given. Buckets then do not overwrite each other's
			// connection fields.
				// The clone is made and stored as one step, so two threads first calling in one
				// bucket get the same client. When the clone cannot connect, it gives null,
				// nothing is stored, and the next call in this bucket clones again.
				client = bucketClients.computeIfAbsent(bucket, k -> getClientInternal(this.baseClient.clone()));
			}
			
			// When no client was obtained this call is made on null and throws. The catch below
			// then prints the offline notice and getClient returns null, which every caller in
			// this class tests for.
			client.setRemoteView(true);
		} catch (Exception e) {
			// If getClientInternal failed, it has already printed its own reason before this more
			// general notice.
			System.out.println("Remote Server is Offline, results will be affected");
		}
		
		return client;
		
	}
	
	/**
	 * Readies one client for a call: it reconnects the client when it reports no connection, then
	 * sets the client's public database and collection fields. Any failure, including a failed
	 * reconnect, is printed and turned into a null result, so callers see null rather than an
	 * exception.
	 */
	private MonsterClient getClientInternal(MonsterClient client) {
        try {
            
        	if (!client.isConnected())
                if (!client.reconnect()) throw new Exception("replica is down, command is rejected");
            client.database = dbName;
            client.collection = collName;
            return client;
        } catch (Exception e) {
            System.out.println("Replica failed to come online, command is rejected "+e.toString());
            return null;
        }
    }
	   
	/**
	 * collDoc must carry a Name string; it is used both in the log line and as collName. The
	 * connection becomes baseClient, the template that getClient clones.
	 */
	public CollectionRemote(MonsterClient connection, String dbName, Document collDoc, boolean initialised) {
		System.out.println("Opening connection to: "+connection.getNodeNum()+" for collection "+collDoc.getString("Name"));
		nodeNum=connection.getNodeNum();
		
		// Ask the remote node to create the database and collection, unless the description already came from a remote call
		 if (!collDoc.getBoolean("remoteCall", false)) {
			 // The database is created before the collection is described to the node.
			 connection.createDatabase(dbName);
			 System.out.println("Sending Collection description:"+collDoc.toString());
			 
	         // The description goes out with remoteCall set to true. A description carrying that
	         // flag makes the check above skip both create calls, so it is not sent a second time.
	         connection.createCollection(collDoc.append("remoteCall",true));
		 }
		
		 // These fields must be assigned before getClient is called below. getClient clones
		 // this.baseClient and copies dbName and collName onto the clone.
		 this.dbName=dbName;
		 this.collName=collDoc.getString("Name");
		 this.baseClient = connection;
		 // The template is marked as a remote view as well; getClient marks each clone again on
		 // every call.
		 this.baseClient.setRemoteView(true);
		 // This first call makes the clone for the constructing thread's bucket. An unreachable
		 // node therefore shows up here as the printed offline notice and a null.
		 MonsterClient remote= getClient();
		if (remote!=null) {
			// useDatabase and useCollection run only on this one clone; clones made later for
			// other buckets get only the fields that getClientInternal sets.
			remote.useDatabase(dbName);
			remote.useCollection(collName);
		}
		

		
	}
	


	@Override
	public Stream<Document> getNodes() {
		return null;
	}

	
	@Override
	public void createIndex(Document fields, Document options) {
		MonsterClient client = getClient();
		
		if (client!=null) client.createIndex(fields, options);

	}

	@Override
	public void createIndex(Document fields) {
		MonsterClient client = getClient();
		
		if (client!=null) client.createIndex(fields);

		
	}

	@Override
	public void createUniqueIndex(Document fields) {
		MonsterClient client = getClient();
		
		// Sent through createIndex with the unique option.
		if (client!=null) client.createIndex(fields, new Document("unique", true));
		
	}

	
	
	
	@Override
	public DBCursor find(Document query) {
		MonsterClient client = getClient();
		
		// An unreachable node gives an empty DBCursor, the same result as a query that matches
		// nothing.
		if (client!=null) return client.find(query);else return (new DBCursor());
	}

	@Override
	public DBCursor find() {
		MonsterClient client = getClient();
		
		if (client!=null) return client.find();else return (new DBCursor());
	}

	@Override
	public DBCursor findFuzzy(Document query) {
		MonsterClient client = getClient();
		
		if (client!=null) return client.findFuzzy(query);else return (new DBCursor());
		
	}

	@Override
	public DBCursor findFuzzy(String query) {
		MonsterClient client = getClient();
		
		if (client!=null) return client.findFuzzy(query);else return (new DBCursor());
	}

	@Override
	public Document save(Document doc) {
		MonsterClient	client = getClient();
		// With no client, null comes back in place of the saved document.
		if (client!=null) return client.save(doc);else return null;
	}

	@Override
	public Document insertOne(Document doc) {
		MonsterClient client = getClient();
		if (client!=null)return client.insertOne(doc);else return null;
		
	}

	@Override
	public long count(Document query) {
		MonsterClient client = getClient();
		// An unreachable node counts as 0 documents.
		if (client!=null)return client.count(query);else return 0l;
	}

	@Override
	public Document findOneAndReplace(Document doc, Document newDoc, Document options) {
		MonsterClient client = getClient();
		if (client!=null) return client.findOneAndReplace(doc, newDoc, options);else return null;
	}

	@Override
	public Document findOneAndReplace(Document doc, Document newDoc) {
		MonsterClient client = getClient();
		if (client!=null) return client.findOneAndReplace(doc, newDoc);else return null;
	}

	@Override
	public Document findOneAndUpdate(Document query, Document newDoc) {
		MonsterClient client = getClient();
		if (client!=null) return client.findOneAndUpdate(query, newDoc);else return null;
	}

	@Override
	public Document findOneAndUpdate(Document query, Document newDoc, Document options) {
		MonsterClient client = getClient();
		if (client!=null) return client.findOneAndUpdate(query, newDoc, options);else return null;
	}

	@Override
	public Document updateOne(Document query, Document newDoc) {
		MonsterClient client = getClient();
		if (client!=null) return client.updateOne(query, newDoc);else return null;
	}

	@Override
	public Document updateOne(Document query, Document newDoc, Document options) {
		MonsterClient client = getClient();
		if (client!=null) return client.updateOne(query, newDoc,options);else return null;
	}

	@Override
	public int updateMany(Document query, Document newDoc, Document options) {
		MonsterClient client = getClient();
		if (client!=null) return client.updateMany(query, newDoc, options);else return 0;
	}

	@Override
	public int updateMany(Document query, Document newDoc) {
		MonsterClient client = getClient();
		// The two-argument form passes an empty options Document to the client's three-argument
		// updateMany.
		if (client!=null) return client.updateMany(query, newDoc,new Document());else return 0;
	}

	@Override
	public int insertMany(List<Document> listRecs) {
		MonsterClient client = getClient();
		// With no client the list is not sent and 0 is returned as the inserted count.
		if (client!=null) return client.insertMany(listRecs);else return 0;
	}

	@Override
	public Document findOneAndDelete(Document query) {
		MonsterClient client = getClient();
		if (client!=null) return client.findOneAndDelete(query);else return null;
	}

	@Override
	public Document deleteOne(Document query) {
		MonsterClient client = getClient();
		if (client!=null) return client.deleteOne(query);else return null;
	}

	@Override
	public int deleteMany(Document query) {
		MonsterClient client = getClient();
		if (client!=null) return client.deleteMany(query);else return 0;
	}

	@Override
	public Stream<Document> aggregate(List<Document> aggregatePipeline, Document options) {
		MonsterClient client = getClient();
		// Without a client an empty stream comes back, not null, unlike the pipeline stages
		// further down.
		if (client!=null) return client.aggregate(aggregatePipeline, options);else return Stream.empty();
	}

	@Override
	public Stream<Document> aggregate(List<Document> aggregatePipeline) {
		MonsterClient client = getClient();
		if (client!=null) return client.aggregate(aggregatePipeline);else return Stream.empty();
	}

	@Override
	public Stream<Document> aggregate(List<Document> in, List<Document> aggregatePipeline) {
		MonsterClient client = getClient();
		if (client!=null) return client.aggregate(in, aggregatePipeline);else return Stream.empty();
	}

	@Override
	public Document aggregateMetadata(List<Document> in, List<Document> aggregatePipeline) {
		MonsterClient client = getClient();
		// Without a client an empty Document comes back, not null.
		if (client!=null) return client.aggregateMetadata(in, aggregatePipeline);else return new Document();
	}

	@Override
	public Document aggregateMetadata(List<Document> aggregatePipeline) {
		MonsterClient client = getClient();
		if (client!=null) return client.aggregateMetadata(aggregatePipeline);else return new Document();
	}

	@Override
	public DBCursor listIndexes() {
		MonsterClient client = getClient();
		if (client!=null) return client.listIndexes();else return new DBCursor();
	}

	@Override
	public void rebuildIndex(String indexName) {
		MonsterClient client = getClient();
		if (client!=null) client.rebuildIndex(indexName);

	}

	@Override
	public void dropIndex(String indexName) {
		MonsterClient client = getClient();
		if (client!=null) client.dropIndex(indexName);

	}

	@Override
	public int saveMany(List<Document> documents) {
		MonsterClient client = getClient();
		if (client!=null)return client.saveMany(documents);else return 0;
	}

	@Override
	public void disconnect() throws Exception {
		// Every bucket's client and the base connection are disconnected. A later call
		// reconnects the client of its bucket.
		for (MonsterClient client : bucketClients.values()) client.disconnect();
		this.baseClient.disconnect();

	}

	@Override
	public void setExplaining(boolean explain) {
		// Only the calling thread's bucket client is switched; threads in other buckets keep their
		// own setting.
		MonsterClient client = getClient();
		if (client!=null)client.setExplaining(explain);
	}

	@Override
	public DBCursor find(Document query, Document options) {
		MonsterClient client = getClient();
		if (client!=null) return client.find(query,options);else return new DBCursor();
	}
	
	 /**
	  * synchronized on this object, so commands from all buckets run one at a time here, while no
	  * other method of this class takes that lock.
	  */
	 @Override
	 public synchronized DBCursor executeCommand(String cmdString,User user,Session session)
	   {
		 MonsterClient client = getClient();
			if (client!=null){ 
				return client.executeCommand(cmdString,user,session);}else return new DBCursor();
	   }
	
	@Override
	public void drop() {
		MonsterClient client = getClient();
		if (client!=null)client.drop();

	}

	@Override
	public <TResult> Iterable<TResult> distinct(String fieldName, Class<TResult> resultClass) {
		MonsterClient client = getClient();
		// Null without a client, unlike find, which gives an empty cursor.
		if (client!=null)return client.distinct(fieldName,resultClass);
		return null;
	}
	

	@Override
	public Document getDocument(Object id) {
		MonsterClient client = getClient();
		if (client!=null)return client.getDocument(id);
		return null;
	}

	@Override
	public Document getIndexPrefixSubMap(String indexName, String key, boolean inclusive) {
		MonsterClient client = getClient();
		if (client!=null)return client.getIndexPrefixSubMap(indexName,key,inclusive);
		return null;
	}

	@Override
	public Document keyCount(String indexName) {
		MonsterClient client = getClient();
		if (client!=null)return client.keyCount(indexName);
		return null;
	}

	@Override
	public Document conceptCount(String indexName) {
		MonsterClient client = getClient();
		if (client!=null)return client.conceptCount(indexName);
		return null;
	}

	@Override
	public Document getStandardised(String indexName, String indexValue) {
		MonsterClient client = getClient();
		if (client!=null) return client.getStandardised(indexName,indexValue);
		return null;
	}


	@Override
	public void saveTable(Document table) {
		
		
		MonsterClient client = getClient();
		if (client!=null)
			client.saveTable(table);
		
		
	}


	@Override
	public void setAutoMatch(boolean autoMatch) {
		// As with setExplaining, only the current bucket's client receives the flag.
		MonsterClient client = getClient();
		if (client!=null) 
			client.setAutoMatch(autoMatch);
		
	}


	@Override
	public void deleteTable(String table) {
		MonsterClient client = getClient();
		if (client!=null)
			client.deleteTable(table);
		
	}


	@Override
	public void saveConceptGroup(Document option) {
		MonsterClient client = getClient();
		if (client!=null)
			client.saveConceptGroup(option);
		
		
	}


	@Override
	public void deleteConceptGroup(String name) {
		MonsterClient client = getClient();
		if (client!=null)
			client.deleteConceptGroup(name);
		
		
	}


	@Override
	public void saveConcept(Document concept) {
		MonsterClient client = getClient();
		if (client!=null)
			client.saveConcept(concept);
		
	}


	@Override
	public void deleteConcept(String group, String name) {
		MonsterClient client = getClient();
		if (client!=null)
			client.deleteConcept(group, name);
		
	}


	@Override
	public void saveConceptMapping(Document option) {
		MonsterClient client = getClient();
		if (client!=null)
			client.saveConceptMapping(option);
		
	}


	@Override
	public void deleteConceptMapping(Document option) {
		MonsterClient client = getClient();
		if (client!=null)
			client.deleteConceptMapping(option);
		
	}


	@Override
	public void saveMatchRule(Document option) {
		MonsterClient client = getClient();
		if (client!=null)
			client.saveMatchRule(option);
		
	}


	@Override
	public void saveMatchRules(List<Document> matchRules) {
		MonsterClient client = getClient();
		if (client!=null)
			client.saveMatchRules(matchRules);
		
	}


	@Override
	public void deleteMatchRule(long order) {
		MonsterClient client = getClient();
		if (client!=null)
			client.deleteMatchRule(order);
		
	}


	@Override
	public void saveFuzzyIndex(Document option) {
		MonsterClient client = getClient();
		if (client!=null)
			client.saveFuzzyIndex(option);
		
	}


	@Override
	public void deleteFuzzyIndex(String name) {
		MonsterClient client = getClient();
		if (client!=null)
			client.deleteFuzzyIndex(name);
		
	}


	@Override
	public Database getDatabase() {
		// The exception is thrown and caught at once so that its message and stack trace are
		// printed; the caller gets null.
		try {
			throw new Exception ("Database cannot be seen from a Remote Collection");
			} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}


	@Override
	public Document getDefinition() {
		return null;
	}


	@Override
	public void removeFuzzy() {
		MonsterClient client = getClient();
		if (client!=null)
			client.removeFuzzy();
		
	}


	@Override
	public Document getTable(String name) {
		return null;
	}


	@Override
	public void updateDefinition(Document doc) {
		
	}
	
	@Override
	public void addTrigger(String name) {
		MonsterClient client = getClient();
		if (client!=null)
			client.addTrigger(name);
		
	}

	@Override
	public DBCursor findRelationships(Document query) {
		MonsterClient client = getClient();
		// Gives null rather than an empty DBCursor when no client is had, as findTasks and
		// aggregateTasks also do, so callers must check for null.
		if (client!=null) return client.findRelationships(query);else return null;
	}

	@Override
	public DBCursor findTasks(Document query) {
		MonsterClient client = getClient();
		if (client!=null)  return  client.findTasks(query);else return null;
	}

	@Override
	public Document saveRelationship(Document query) {
		MonsterClient client = getClient();
		if (client!=null)  return client.saveRelationship(query);else return null;
		
	}

	@Override
	public void resolveTask(Document doc) {
		MonsterClient client = getClient();
		if (client!=null) client.resolveTask(doc);

		
	}

	@Override
	public DBCursor aggregateTasks(ArrayList<Document> pipeline) {
		MonsterClient client = getClient();
		if (client!=null) return client.aggregateTasks(pipeline);else return null;
		

	}


	@Override
	public Document updateTask(String id, Document doc) {
		MonsterClient client = getClient();
		if (client!=null) return  client.updateTask(id, doc);else return null;
	}


	@Override
	public <TResult> Iterable<TResult> distinctRelationship(String fieldName, Class<TResult> resultClass) {
		MonsterClient client = getClient();
		// The values the field takes in the relationships, gathered here as distinct gathers them.
		if (client!=null) {
			// A HashSet keeps each value once and in no set order; for relationship values a, a, b
			// the result holds a and b.
			Set<TResult> set = new HashSet<>();
			// All relationships are fetched with an empty query and projected here, so the work
			// grows with their number. The cast to TResult is unchecked, so a value of another
			// type fails only when the caller reads it.
			for (Document doc : client.findRelationships(new Document())) set.add((TResult) doc.getProjection(fieldName));
			return set;
		}
		return null;
	}


	@Override
	public Document updateRelationship(Document query,Document update,Document options) {
		MonsterClient client = getClient();
		if (client!=null) return client.updateRelationship(query,update,options);else return null;
	}


	@Override
	public DBCursor peekQueue() {
		MonsterClient client = getClient();
		if (client!=null) return client.peekQueue();
		return null;
	}


	@Override
	public void deleteTasks(Document doc) {
		MonsterClient client = getClient();
		if (client!=null) client.deleteTasks(doc);
		
	}


	@Override
	public void deleteRelationships(Document doc) {
		MonsterClient client = getClient();
		// The client has no call of its own for it, so it is sent as a command.
		if (client!=null) client.executeCommand(new Document("MethodName", "deleteRelationships").append("1", doc).toJson(), null, null);
		
	}
	
	
	@Override
	public Stream<Document> findStream(Document query) {
		MonsterClient client = getClient();
		 
		// Without a client an empty stream is returned.
		if( client!=null) return (client.findStream(query));else return Stream.empty();
	}


	@Override
	public Map<Integer, ICollection> getReplicaConnections() {
		try {
			// Same print-and-return-null pattern as getDatabase.
			throw new Exception ("Replicas cannot be seen from a Remote Collection");
			} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}


	@Override
	public String getTrigger() {
		try {
			throw new Exception ("Triggers cannot be seen from a Remote Collection");
			} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}


	@Override
	public Map<Document, List<Document>> split(List<Document> splitter, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if (client!=null) return client.split(splitter,in,options);
		return null;
	}


	@Override
	public Document fuzzyMatch(Document query, List<IIndex> targets) {
		MonsterClient client = getClient();
		if (client!=null) return client.fuzzyMatch(query, targets);else return null;
	}


	@Override
	public Stream<Document> match(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		// The client's stream is read in full into a list before returning, so all results are in
		// memory and the returned stream reads only from that list. Every stage from here through
		// script does the same.
		if(client!=null) return client.match(query,in,options).collect(Collectors.toList()).stream();
		// Null, not an empty stream, when no client is had; the same holds for the other stages
		// below.
		return null;
	}


	@Override
	public Stream<Document> analyse(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null)return client.analyse(query,in,options).collect(Collectors.toList()).stream();
		
		return null;
	}


	@Override
	public Stream<Document> limit(long number, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.limit(number,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> lookup(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.lookup(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}

	
	@Override
	public Stream<Document> join(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.join(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> minus(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.minus(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> skip(long number, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.skip(number,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> group(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.group(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> out(String query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.out(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> sort(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.sort(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}

	@Override
	public Stream<Document> bucket(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.bucket(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> fuzzySearch(String text, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.fuzzySearch(text,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> fuzzyMatch(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.fuzzyMatch(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> unwind(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.unwind(query,in,options).collect(Collectors.toList()).stream();
		return null;
		
	}


	@Override
	public Stream<Document> spinOut(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.spinOut(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> getRelated(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.getRelated(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> rematch(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.rematch(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> classifierBuild(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.classifierBuild(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> classifierPredict(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.classifierPredict(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> arrf(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.arrf(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> classifierTree(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.classifierTree(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> coerce(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.coerce(query,in,options).collect(Collectors.toList()).stream();
		return null;
		
	}


	@Override
	public Stream<Document> compare(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.compare(query,in,options).collect(Collectors.toList()).stream();
		return null;
		
	}


	@Override
	public Stream<Document> count(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.count(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> first(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.first(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> last(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.last(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> between(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.between(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> cluster(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.cluster(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> project(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.project(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> evaluate(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.evaluate(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public DBCursor traverseTop(Document query, String through) {
		return null;
	}


	@Override
	public Stream<Document> writeRel(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.writeRel(query,in,options).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public Stream<Document> script(Document scriptStatements, Stream<Document> in, Document metadata) {
		MonsterClient client = getClient();
		if(client!=null) return client.script(scriptStatements,in,metadata).collect(Collectors.toList()).stream();
		return null;
	}


	@Override
	public DBCursor getMatchTypes() {
		// Without a client an empty DBCursor is returned, as getFlows, getBooks and getFlow also
		// do.
		MonsterClient client = getClient();
		if(client!=null) return client.getMatchTypes();
		return new DBCursor();
	}


	@Override
	public void saveFuzzyIndexes(List<Document> indexes) {
		MonsterClient client = getClient();
				if(client!=null) client.saveFuzzyIndexes(indexes);
				
	}


	@Override
	public DBCursor getFlows() {
		MonsterClient client = getClient();
		if(client!=null) return client.getFlows();
		return new DBCursor();
	}

	@Override
	public DBCursor getBooks() {
		MonsterClient client = getClient();
		if(client!=null) return client.getBooks();
		return new DBCursor();
	}

	
	@Override
	public DBCursor getFlow(String flowname) {
		MonsterClient client = getClient();
		if(client!=null) return client.getFlow(flowname);
		return new DBCursor();
	}
	

	@Override
	public Stream<Document> validate(String type, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		// Unlike the stages above, validate and task pass the client's stream back without first
		// gathering it into a list.
		if(client!=null) return client.validate(type,in,options);
		return null;
	}

	@Override
	public Stream<Document> task(Document query, Stream<Document> in, Document options) {
		MonsterClient client = getClient();
		if(client!=null) return client.task(query, in, options);
		return null;
	}
	
	@Override
	public Document saveTask(Document task) {
		MonsterClient client = getClient();
		if(client!=null) return client.saveTask(task);
		return null;
	}


	@Override
	public Stream<Document> getDeltas() {
		MonsterClient client = getClient();
		// Returned as the client gives it, or null when there is no client.
		if(client!=null) return client.getDeltas();
		return null;
	}


	@Override
	public void updateDelta(Document delta) {
		
	}
	


}
