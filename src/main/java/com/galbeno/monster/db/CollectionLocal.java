/*
 * Stores one collection's documents in a MapDB file and keeps its secondary indexes and
 * fuzzy-match state in step with them. The file holds a map from _id to compressed document, a
 * catalog of index definitions, and one byte-keyed B-tree per index. Writes go through
 * routerFilter, which decides whether this node keeps a document under range, hash or replicated
 * placement. They then pass the unique-key checks and index maintenance before reaching the
 * optional delta queue and the match queue. Queries are planned by evaluate and getIndex, which
 * rank indexes by hit ratio; calculateForIndex and processKey turn values into index keys, and
 * indexSeek or a full data scan finds candidates. Schema-editing methods change the fuzzy schema
 * and then rerun initialiseCollection through updateDefinition, so the open index trees follow the
 * new definition.
 */
package com.galbeno.monster.db;

import com.galbeno.identiza.db.INode;
import com.galbeno.identiza.entity.resolve.match.Indexable;
import com.galbeno.identiza.entity.resolve.match.Matchable;
import com.galbeno.identiza.entity.resolve.metadata.IIndex;
import com.galbeno.identiza.entity.resolve.metadata.IPurpose;
import com.galbeno.identiza.entity.resolve.metadata.IRule;
import com.galbeno.identiza.entity.resolve.metadata.ISchemaMeta;
import com.galbeno.identiza.entity.resolve.metadata.ITable;
import com.galbeno.identiza.entity.resolve.metadata.Index;
import com.galbeno.identiza.entity.resolve.metadata.Purpose;
import com.galbeno.identiza.entity.resolve.metadata.PurposeColumn;
import com.galbeno.identiza.entity.resolve.metadata.PurposeColumnMap;
import com.galbeno.identiza.entity.resolve.metadata.Rule;
import com.galbeno.identiza.entity.resolve.metadata.SchemaMeta;
import com.galbeno.identiza.entity.resolve.metadata.Table;
import com.galbeno.identiza.entity.resolve.types.MatchProcDefinition;
import com.galbeno.identiza.entity.resolve.types.MatchProcInterface;
import com.galbeno.identiza.entity.resolve.types.Standardized;
import com.galbeno.monster.geo.GeoType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.IndexTreeList;
import org.mapdb.Serializer;
import org.mapdb.serializer.SerializerCompressionWrapper;

/**
 * matchProcs, indexCatalogCache, getMatchKeys and calculateScore are used here without being
 * declared, so they come from the supertypes. indexCatalogCache is the in-memory copy of the
 * catalog that planning and index maintenance read.
 */
public class CollectionLocal extends Indexable implements Serializable, ICollection, Matchable

{

	/**
	 * Name of the tree that maps an _id's bytes to that document's standardised values. It is
	 * opened only when the definition carries a "Definition" schema, and index and deindex treat
	 * it apart from the catalog indexes.
	 */
	private static final String STANDARDINDEX = "STD_1";
	/**
	 * Opened on first use by getData. Being transient, it is not serialized, so a deserialized
	 * copy opens the file again.
	 */
	private transient DB db = null;
	/**
	 * Persistent catalog from index name to a Document holding "Fields" (a list of Name and
	 * Order), "Options", and "dirty" = 1 while the index still has to be filled from the data.
	 */
	private HTreeMap indexCatalogStore;
	
	/**
	 * Maps _id to the stored document; values are written with compressed Java serialization.
	 */
	private HTreeMap data;
	/**
	 * Maps index name to its open tree. It is not persisted, and initialiseCollection rebuilds it
	 * from the catalog.
	 */
	private Map indexes;
	private Document definition;
	private Database owningDB;
	private Collection parent;

	/**
	 * One lock per index name, taken while that index's tree is written or cleared.
	 */
	private Map<Object, Lock> indexLock;
	/**
	 * When true, the find and findStream wrappers log the explain plan together with its elapsed
	 * time.
	 */
	private boolean explaining = false;
	private Logger logger = Logger.getAnonymousLogger();

	private ISchemaMeta schDoc;
	private String schemaName;
	private MatchCollection matchCollection;
	/**
	 * Under range placement a document stays on this node only when it matches this filter, which
	 * is read from this node's entry under "Ranges".
	 */
	private Document replicaRouter = new Document();
	private ReplicaType replicaType = ReplicaType.Replicated;
	/**
	 * This node's position, compared against the hash remainder and used to pick its "Ranges"
	 * entry.
	 */
	private int nodeNum = 0;
	private String myKey;
	private List<String> replicaSet = new ArrayList<String>();

	/**
	 * Field whose value decides hash placement; it is "_id" unless the definition names a HashKey.
	 */
	private String hashKey = "_id";
	/**
	 * Lazy caches of schema lookups. initialiseCollection replaces both, so they never outlive a
	 * schema change.
	 */
	private Map<String, IIndex> schemaIndexCache = new HashMap<String, IIndex>();
	private Map<String, ITable> tables = new HashMap<String, ITable>();

	/**
	 * Queue of _id values for saved documents that match the "Delta" filter; getDeltas takes from
	 * its tail.
	 */
	private IndexTreeList delta;

	private Lock deltaLock;
	
	private DB getData()
	{
		// Opens read-only whenever the owning database is read-only.
		return getData(owningDB.isReadOnly());
	}

	private DB getData(boolean allowRO)
	{
		// The file is opened once; later calls return the same DB whatever allowRO says.
		if (db == null)
		{
			// The directory is DBPath and Path joined with no separator, and the file takes Name
			// inside it. For example, "/data/" + "db1" with Name "people" gives
			// "/data/db1/people". The constructor sets DBPath before the first call.
			File fpath = new File(definition.getString("DBPath") + definition.getString("Path"));
			if (!fpath.exists())
				fpath.mkdirs();
			String path = fpath.getAbsolutePath() + File.separator + definition.getString("Name");
			// Memory-mapped, with the header checksum check bypassed, and closed when the JVM
			// shuts down.
			DBMaker.Maker maker = DBMaker.fileDB(path).fileMmapEnable().checksumHeaderBypass().closeOnJvmShutdown();

			try
			{
				if (allowRO)
					maker = maker.readOnly();
				if (maker != null)
					db = maker.make();
			} catch (Exception e)
			{
				// On failure db stays null and this call returns null, so the next call tries
				// again.
				logger.severe("Collections can't be created on a non existent database, " + e.toString());
			}
		}
		return db;
	}

	/**
	 * With initialised false, the constructor also runs initialiseCollection, which creates the
	 * default _id index and the schema indexes.
	 */
	protected CollectionLocal(Collection parent, Document collDoc, boolean initialised)
	{
		this.definition = collDoc;
		this.myKey = definition.getString("HostKey");
		this.parent = parent;
		this.owningDB = parent.getDatabase();
		// DBPath has to be in the definition before getData runs, since getData builds the file
		// path from it.
		this.definition.append("DBPath", owningDB.getDataPath());
		nodeNum = owningDB.getNodeNum();

		// A "Ranges" definition selects range placement, and this node's router is its entry keyed
		// by nodeNum as a string; node 2, for example, reads "Ranges"."2".
		if (definition.containsKey("Ranges"))
		{
			this.replicaSet = owningDB.getReplicaSet();
			this.definition.append("ReplicaSet", replicaSet);
			replicaType = ReplicaType.Range;
			this.replicaRouter = definition.getAsDocument("Ranges").getAsDocument("" + nodeNum);
			if (replicaRouter == null)
			{
				replicaRouter = new Document();
			}
		}

		// This is checked after Ranges, so when both keys are present hash placement wins.
		if (definition.containsKey("HashKey"))
		{
			this.replicaSet = owningDB.getReplicaSet();
			this.definition.append("ReplicaSet", replicaSet);
			replicaType = ReplicaType.Hash;
			this.hashKey = definition.getString("HashKey");
		}

		try
		{

			// indexLock has to exist before initialiseCollection or createIndex, because both put
			// locks into it.
			indexLock = new LinkedHashMap<Object, Lock>();
			// The catalog and the data live in the same file as maps named Name_Cat and Name_Data.
			indexCatalogStore = getData().hashMap(definition.getString("Name") + "_Cat")
					.keySerializer(Serializer.STRING).createOrOpen();
			data = getData().hashMap(definition.getString("Name") + "_Data").keySerializer(Serializer.STRING)
					.valueSerializer(SerializerCompressionWrapper.JAVA).createOrOpen();
			indexes = new LinkedHashMap<>();
			if (!initialised)
				initialiseCollection();
			// Registers the parent collection with the owning database under this collection's
			// name.
			store(owningDB);

			// For a collection whose name ends in _RELS or _TASKS both getters return null, so
			// those companion collections get no companions of their own.
			getRelCollection(); // Initialises if required
			getTaskCollection();
		} catch (Exception e)
		{
			// A failure is printed, and the object is left with whatever had been set up before
			// it.
			e.printStackTrace();
		}
	}

	private boolean isSpecialCollection()
	{
		// Marks the companion collections that hold relationships and tasks.
		return definition.getString("Name").endsWith("_TASKS") || definition.getString("Name").endsWith("_RELS");
	}
	
	/**
	 * Runs at construction and again after each schema or delta change. Every step checks
	 * containsKey before creating, so rerunning leaves existing catalog entries and trees in
	 * place.
	 */
	private void initialiseCollection()
	{

		// Each collection gets an _id index. It is not unique, so its keys take the form "id|id",
		// and it is marked dirty so that createIndex fills it from the data.
		if (!indexCatalogStore.containsKey("_id_1"))
			indexCatalogStore.put(
					"_id_1", new Document("Fields", Collections.singletonList(new Document("Name", "_id").append("Order", 1))).append("Options", new Document("name","_id_1")).append("dirty",1));

		// Without a "Delta" entry, delta stays null and preProcess adds nothing to it.
		if (definition.containsKey("Delta"))
		{
			deltaLock= new ReentrantLock();
			delta = getData().indexTreeList("Delta", SerializerCompressionWrapper.STRING).createOrOpen();
		}

		if (definition.containsKey("Definition"))
		{
			// The standard tree uses Java serialization for its values because they are
			// standardised Documents, whereas other index trees hold _id strings.
			if (!indexes.containsKey(STANDARDINDEX))
			{
				indexes.put(STANDARDINDEX, getData().treeMap(STANDARDINDEX).keySerializer(Serializer.BYTE_ARRAY)
						.valueSerializer(Serializer.JAVA).createOrOpen());
			}

			// The schema object is rebuilt from the definition each time, so any edits made
			// through updateDefinition take effect here.
			schDoc=SchemaMeta.createSchemaMeta(definition.getAsDocument("Definition"));

			super.initialize(schDoc);

			schemaName = getSchDoc().getName();

			for (IIndex index : getSchDoc().getIndexes())
			{
				// Fuzzy indexes from the schema are recorded once, dirty so that createIndex fills
				// them from the data. Their match procedures are stored as JSON so createIndex can
				// rebuild them.
				if (!indexCatalogStore.containsKey(index.getIndexName()))
				{
					
					
					// The procedures are looked up by index name and instance, then serialized to
					// JSON so that createIndex can turn them back into objects.
					String matchProcsString = (new Gson()).toJson(getSchDoc().getMatchProcs( index.getIndexName(), ""+index.getInstance(),""));
					indexCatalogStore.put(index.getIndexName(),
							new Document("Options", new Document("fuzzy", true).append("matchProcs", matchProcsString)
									.append("name", index.getIndexName())).append("dirty", 1));
				}
			}

			indexLock.put(STANDARDINDEX, new ReentrantLock());
			
			// The first pass with autoMatch creates the MatchCollection, linked to the
			// relationship and task companions; later passes hand it the new schema instead.
			if (schDoc.isAutoMatch())
			{
				if (matchCollection == null)
				{
					matchCollection = new MatchCollection(parent, getRelCollection(), getTaskCollection(), schDoc);
				}
				else
				{
					matchCollection.initialize(schDoc);
				}
			}

		}

		// Create local indexes
		for (Object id : indexCatalogStore.keySet())
		{
			// Every catalog entry gets a fresh lock on each pass, including entries whose trees
			// are already open.
			indexLock.put(id, new ReentrantLock());
			if (!indexes.containsKey(id))
			{
				// Catalog fields are turned back into the {name: order} form that createIndex
				// takes. For example, [{Name:"a",Order:1},{Name:"b",Order:-1}] becomes {a:1,
				// b:-1}.
				Document indexDoc = (Document) indexCatalogStore.get(id);
				List<Map> fieldsList = indexDoc.getList("Fields");
				Document fields = new Document();
				for (Map fldoc : fieldsList)
				{
					fields.append((String) (fldoc.get("Name")), fldoc.get("Order"));
				}

				createIndex(fields, indexDoc.getAsDocument("Options"));
			}
		}
		
		// Cached schema lookups are dropped so that later indexing reads the new schema.
		schemaIndexCache = new HashMap<String, IIndex>();
		tables = new HashMap<String, ITable>();
		// putAll only adds or overwrites, so dropIndex clears the cache itself before refilling
		// it.
		indexCatalogCache.putAll(indexCatalogStore);

	}

	protected CollectionLocal(Collection parent, Document collDoc)
	{
		this(parent, collDoc, false);
	}

	@Override
	public void disconnect()
	{
		// Stops the match pipeline before the data map is closed.
		if (matchCollection != null)
			matchCollection.disconnect();
		matchCollection = null;

		if (data != null && !data.isClosed())
			data.close();
	}

	@Override
	public void setAutoMatch(boolean autoMatch)
	{
		// Without a schema, nothing changes. Otherwise updateDefinition reruns
		// initialiseCollection, which creates the MatchCollection again when autoMatch is turned
		// on.
		if (schDoc != null)
		{
			schDoc.setAutoMatch(autoMatch);
			if (!autoMatch)
			{
				if (matchCollection != null)
					matchCollection.disconnect();
				matchCollection = null;
			}

			updateDefinition();
		}
	}

	@Override
	public void addTrigger(String name)
	{
		// A trigger is only recorded when a MatchCollection exists; its name is kept in the
		// definition, where getTrigger reads it.
		if (matchCollection != null)
		{
			matchCollection.addTrigger(name);
			definition.append("Trigger", name);
		} else
			System.out.println("Trigger (" + name + ") was attempted to be applied to non fuzzy collection "
					+ getCollectionName());
	}

	@Override
	public String getTrigger()
	{
		return definition.getString("Trigger");
	}

	private void store(Database parent) throws Exception
	{
		// Throws when there is no owning database; the callers catch and print the exception.
		if (owningDB != null)
		{
			owningDB.storeCollection(definition.getString("Name"), this.parent);
		}
		else
		{
			throw new Exception("Collection could not be altered");
		}
	}

	@Override
	public void createUniqueIndex(Document fields)
	{
		// Same as createIndex, except that the options mark the index unique, which makes index
		// and save refuse a key already held by another _id.
		this.createIndex(fields, new Document("unique", true));
	}

	@Override
	public void createIndex(Document fields, Document options)
	{

		try
		{
			String name = "";

			// A fuzzy index is keyed by match procedures rather than by field values.
			boolean fuzzy = options.getBoolean("fuzzy", false);

			List<Document> newfields = new ArrayList<Document>();

			for (Object k : fields.keySet())
			{
				Document df = new Document("Name", k);
				// Order defaults to 1. A string value such as "2d" leaves it at 1 and records the
				// geo type in the options instead.
				df.append("Order", 1);

				if (fields.get(((String) k)) instanceof Integer)
				{
					df.append("Order", fields.getInteger((String) k));
				}
				else if (fields.get((String) k) instanceof String)
				{
					if (fields.getString((String) k).equalsIgnoreCase("2d"))
					{
						options.append("geo", "2d");
					}
					else if (fields.getString((String) k).equalsIgnoreCase("2dsphere"))
					{
						options.append("geo", "2dsphere");
					}
				}
				newfields.add(df);

				if (name.length() != 0)
					name += "_";

				name += ((String) k);
			}
			// The default name joins the field names with "_" and ends in "_1". For example,
			// {lastName:1, firstName:1} gives "lastName_firstName_1". A "name" option overrides
			// this.
			name += "_1";

			if (options.getString("name") != null)
			{
				name = options.getString("name");
			}

			if (fuzzy)
			{
				String matchProcsJson = options.getString("matchProcs");

				Type listType = new TypeToken<List<MatchProcDefinition>>()
				{
				}.getType();
				List<MatchProcDefinition> defs = new Gson().fromJson(matchProcsJson, listType);

				// Procedures are grouped by index name and keyed by procedure name, so a procedure
				// with the same name replaces the earlier one.
				if (!matchProcs.containsKey(name))
					matchProcs.put(name, new LinkedHashMap<String, MatchProcInterface>());

				for (MatchProcDefinition def : defs)
				{
					String procname = def.getProcName();
					matchProcs.get(name).put(procname, def.build());
				}

			}

			// The catalog keeps the first definition given for a name, and a read-only database
			// writes none.
			if (!indexCatalogStore.containsKey(name) && !owningDB.isReadOnly())
			{
				indexCatalogStore
						.put(name, new Document("Fields", newfields).append("Options", options).append("dirty", 1));

			}

			
			// A new lock replaces any earlier one under this name.
			indexLock.put(name, new ReentrantLock());
			if (!indexes.containsKey(name))
			{
				// Ordinary index trees map key bytes to _id strings.
				BTreeMap datIndex = getData().treeMap(name).keySerializer(Serializer.BYTE_ARRAY)
						.valueSerializer(Serializer.STRING).createOrOpen();
				indexes.put(name, datIndex);
				Document catalogEntry =((Document) indexCatalogStore.get(name)); 
				// The dirty mark is removed before rebuildIndex, because rebuildIndex ignores any
				// entry still marked dirty. The cache is refreshed first so that the rebuild sees
				// this entry's options.
				if (catalogEntry.getInteger("dirty",0)==1)
				{
					catalogEntry.remove("dirty");
					indexCatalogStore.put(name, catalogEntry);
					this.indexCatalogCache.putAll(indexCatalogStore);
					this.rebuildIndex(name);
				}
			}
			// Re-registers the collection with the database after each index change.
			this.store(owningDB);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void createIndex(Document document)
	{
		this.createIndex(document, new Document());
	}

	@Override
	public void dropIndex(String name)
	{
		// Nothing is dropped on a read-only database. The name has to be a known index, since its
		// lock is taken first.
		if (!owningDB.isReadOnly())
		{
			{
				indexLock.get(name).lock();
				if (indexCatalogStore.containsKey(name))
					indexCatalogStore.remove(name);
				// The cache is cleared and then refilled, so the dropped name no longer reaches
				// getIndex or index maintenance.
				this.indexCatalogCache.clear();
				this.indexCatalogCache.putAll(indexCatalogStore);

				if (indexes.containsKey(name))
				{
					((BTreeMap) indexes.get(name)).clear();
					indexes.remove(name);
				}
				indexLock.get(name).unlock();
			}

			// The lock entry goes only after it has been released.
			if (indexLock.containsKey(name))
				indexLock.remove(name);
		}
	}

	@Override
	public void rebuildIndex(String indexName)
	{
		// A dirty mark of 1 stands for a rebuild in progress, so a second request made while it is
		// set is refused.
		Document catalogEntry = (Document) indexCatalogStore.get(indexName); 
		
		if (catalogEntry== null || catalogEntry.getInteger("dirty",0)!=1)
		{
			
			
			if (!owningDB.isReadOnly())
			{
				{
					if (catalogEntry != null)
					{
						// The dirty mark is written to the catalog before the tree is emptied, and
						// it is removed only after the refill.
						catalogEntry.append("dirty", 1);
						indexCatalogStore.put(indexName, catalogEntry);
					}
					
					if (indexLock.containsKey(indexName))
					{
						// The tree is cleared under the index lock. bulkIndex then takes that lock
						// again and refills the tree from every stored document.
						indexLock.get(indexName).lock();
						BTreeMap index = (BTreeMap) indexes.get(indexName);
						index.clear();
						indexLock.get(indexName).unlock();
						
						this.bulkIndex(indexName, data.values().stream());
						
						if (catalogEntry != null)
						{
							catalogEntry.remove("dirty");
							indexCatalogStore.put(indexName, catalogEntry);
						}
					}
				}
			}
		}
		else
		{
			System.out.println("Index rebuild already in progress, request ignored " + indexName);
			// Released only when this thread holds it; unlocking a lock not held throws.
			if (((ReentrantLock) indexLock.get(indexName)).isHeldByCurrentThread())
				indexLock.get(indexName).unlock();
		}
	}

	public String getCollectionName()
	{
		return definition.getString("Name");
	}

	@Override
	public DBCursor find(Document filter)
	{
		// A fresh plan document is used for each call; it is logged only while explaining is on.
		Document explainPlan = new Document();
		long t = System.currentTimeMillis();
		DBCursor result = find(filter, explainPlan);

		t = System.currentTimeMillis() - t;
		if (explaining)
		{
			explainPlan.append("Elapsed", t + "ms");
			logger.info(explainPlan.toJson());
		}
		return result;
	}

	@Override
	public DBCursor find()
	{
		Document explainPlan = new Document();
		long t = System.currentTimeMillis();
		DBCursor result = find(explainPlan);
		t = System.currentTimeMillis() - t;
		if (explaining)
		{
			explainPlan.append("Elapsed", t + "ms");
			logger.info(explainPlan.toJson());
		}
		return result;
	}

	/**
	 * Plans the query in the same way as find(filter, explainPlan), but returns a stream that is
	 * filtered lazily instead of a collected cursor.
	 */
	public Stream<Document> findStream(Document filter, Document explainPlan)
	{
		Stream<Document> result = null;
		int eval = evaluate(filter, explainPlan);
		List hints = explainPlan.getList("Hint");
		explainPlan.append("Streamed", "true");
	
		// When evaluate reports scans and no hint, every document is scanned; with a hint, the
		// first hinted index is walked.
		if (eval > 0 && hints.size() == 0)
		{
			result = fullScanStream(filter, explainPlan);
		} 
		else  if (eval > 0 && hints.size() > 0)
		{
			result = this.indexScan(filter, explainPlan, hints).stream();
		} 
		else
		{
			
			// With no scan reported, each $or or $and key is answered by recursive find calls, and
			// any other filter goes to findInternal.
			List<Document> results = new ArrayList<Document>();
			boolean basic = true;
			// A null filter becomes an empty one here, so the key loop below has something to
			// read.
			if (filter == null)
			{
				filter = new Document();
			}

			for (Object k : filter.keySet())
			{
				if(((String)k).startsWith("$"))
				{
					ArrayList<Document> innerExplainList = new ArrayList<Document>();
					explainPlan.append((String)k, innerExplainList);
					basic = false;
					
					if (((String) k).equalsIgnoreCase("$or"))
					{
						for (Document innerFilter : (List<Document>) filter.get(k))
						{
							Document innerExplain = new Document();
							innerExplainList.add(innerExplain);
	
							for (Document martin : find(innerFilter, innerExplain))
							{
								results.add(martin);
							}
						}
					}
					if (((String) k).equalsIgnoreCase("$and"))
					{
						// $and keeps the first branch's results and, for each later branch, drops
						// documents whose _id that branch did not return. For example, branches
						// returning ids {1,2,3}, {2,3,4} and {3} leave only 3.
						boolean first = true;
						Set keyList = new HashSet();
						for (Document innerFilter : (List<Document>) filter.get(k))
						{
							Document innerExplain =  new Document();
							innerExplainList.add(innerExplain);

							if (first)
							{
								for (Document martin : find(innerFilter, innerExplain))
								{
									keyList.add(martin.getString("_id"));
									results.add(martin);
								}
							}
							else
							{

								Iterable<Document> newSet = find(innerFilter, innerExplain);
								Set newKeyList = new HashSet();
								for (Document martin : newSet)
								{
									newKeyList.add(martin.getString("_id"));
								}

								Set deleteKeyList = new HashSet();
								deleteKeyList.addAll(keyList);
								deleteKeyList.removeAll(newKeyList);

								Set deleteDocs = new HashSet();
								for (Document martin : results)
								{
									if (deleteKeyList.contains(martin.getString("_id")))
									{
										deleteDocs.add(martin);
									}
								}
								results.removeAll(deleteDocs);
							}
							first = false;
						}
					}
				}
			}
			// A document found by several $or branches is streamed once, and the whole filter,
			// plain keys included, is applied to the results of the $ keys.
			if (basic)
				result = this.findInternal(filter, explainPlan);
			else
				result = ICollection.filter(filter, results.stream().distinct(), new Document());
		}
		return result;
		
	}
	
	/**
	 * Plans through evaluate and then runs the query by one of three routes: a full data scan, a
	 * walk of the first hinted index, or recursive resolution of $or and $and with findInternal
	 * for plain filters.
	 */
	@Override
	public DBCursor find(Document filter, Document explainPlan)
	{
		DBCursor result = null;
		int eval = evaluate(filter, explainPlan);
		List hints = explainPlan.getList("Hint");

		// A positive count from evaluate sends the query down a scan route, and the hint list
		// decides whether that route is the data or an index.
		if (eval > 0 && hints.size() == 0)
		{
			result = fullScan(filter, explainPlan);
		} 
		else  if (eval > 0 && hints.size() > 0)
		{
			result = this.indexScan(filter, explainPlan, hints);
		} 
		else
		{
			
			List<Document> results = new ArrayList<Document>();
			boolean basic = true;
			for (Object k : filter.keySet())
			{
				if(((String)k).startsWith("$"))
				{
					ArrayList<Document> innerExplainList = new ArrayList<Document>();
					explainPlan.append((String)k, innerExplainList);
					basic = false;
					
					if (((String) k).equalsIgnoreCase("$or"))
					{
						Set<Object> seen = new HashSet<>();
						for (Document innerFilter : (List<Document>) filter.get(k))
						{
							Document innerExplain = new Document();
							innerExplainList.add(innerExplain);
							
							// $or results are concatenated, and a document that matches several
							// branches is returned once.
							for (Document martin : find(innerFilter, innerExplain))
							{
								if (seen.add(martin.get("_id")))
									results.add(martin);
							}
						}
					}
					if (((String) k).equalsIgnoreCase("$and"))
					{
						// The intersection follows the same rule as in findStream: after the first
						// branch, each branch removes results whose _id it does not contain.
						boolean first = true;
						Set keyList = new HashSet();
						for (Document innerFilter : (List<Document>) filter.get(k))
						{
							Document innerExplain =  new Document();
							innerExplainList.add(innerExplain);
	
							if (first)
							{
								for (Document martin : find(innerFilter, innerExplain))
								{
									keyList.add(martin.getString("_id"));
									results.add(martin);
								}
							}
							else
							{

								Iterable<Document> newSet = find(innerFilter, innerExplain);
								Set newKeyList = new HashSet();
								for (Document martin : newSet)
								{
									newKeyList.add(martin.getString("_id"));
								}

								Set deleteKeyList = new HashSet();
								deleteKeyList.addAll(keyList);
								deleteKeyList.removeAll(newKeyList);

								Set deleteDocs = new HashSet();
								for (Document martin : results)
								{
									if (deleteKeyList.contains(martin.getString("_id")))
									{
										deleteDocs.add(martin);
									}
								}
								results.removeAll(deleteDocs);
	
							}
							first = false;
						}
					}
				}
			}
			// Only a filter with no $ keys goes through findInternal. Once any $ key is seen, the
			// results of the $ keys are filtered again by the whole filter, plain keys included.
			if (basic)
				result = new DBCursor(this.findInternal(filter, explainPlan).collect(Collectors.toList()));
			else
				result = new DBCursor(ICollection.filter(filter, results.stream(), new Document()).collect(Collectors.toList()));
		}
		return result;
	}

	/**
	 * The hint only chooses which tree to walk. Every entry in that tree is read and its document
	 * loaded, so the cost follows the tree's size, and the whole filter decides which documents
	 * are kept.
	 */
	private DBCursor indexScan(Document filter, Document explainPlan, List hints)
	{
		explainPlan.append("Collection", definition.getString("Name")).append("Filter", filter).append("Plan", "IndexScan");
		String indexName = (String) hints.get(0);
		
		BTreeMap indx = (BTreeMap)indexes.get(indexName);
		
		return new DBCursor((List<Document>)(indx.values().parallelStream().map(pointer -> ((Document) data.get(pointer)))
				.filter(doc -> ICollection.filter((Document) doc, filter)).collect(Collectors.toList())));

	}

	/**
	 * Returns how many parts of the filter need a full data scan. Each plain key whose best index
	 * is usable adds that index's name to the plan's "Hint" list.
	 */
	public int evaluate(Document filter, Document explainPlan)
	{

		int fullscans = 0;

		if (filter != null)
		{
			Document bestIndex = null;

			for (Object k : filter.keySet())
			{
				if(((String)k).startsWith("$"))
				{
					if (((String) k).equalsIgnoreCase("$or"))
					{
						for (Document innerFilter : (List<Document>) filter.get(k))
						{
							// Every branch of an $or that needs a data scan adds to the count, so
							// an $or with any unindexed branch reports at least one full scan. Its
							// branches give no hint, since one branch's index misses documents
							// that match only another branch.
							fullscans += evaluate(innerFilter, new Document());
						}
					}
					if (((String) k).equalsIgnoreCase("$and"))
					{
						// Each branch is planned into the outer plan, so its hints are gathered
						// there. A branch adds one scan only when its own count reaches the number
						// of branches: in a two-branch $and, a branch reporting 1 adds nothing and
						// one reporting 2 adds 1.
						List<Document> filters = (List<Document>) filter.get(k);
						for (Document innerFilter : filters)
						{
							int innerFullscans = evaluate(innerFilter, explainPlan);
							if (innerFullscans >= filters.size())
							{
								fullscans += 1;
							}

						}
					}

				}
				else
				{
					// The best index is chosen for the whole filter, not just this key, so every
					// plain key in the filter leads to the same index.
					bestIndex = getIndex(filter);
					if (bestIndex.getString("IndexName").equalsIgnoreCase("DataScan"))
					{
						fullscans += 1;
					} else
					{
						if (!explainPlan.containsKey("Hint"))
						{
							explainPlan.append("Hint", new ArrayList());
						}
						explainPlan.getList("Hint").add(bestIndex.getString("IndexName"));
					}
				}
				
			}

		}
		if (fullscans > 0)
		{
			// The reduction uses integer division: 1 scan gives 0%, 2 give 50%, 3 give 100 - 33 =
			// 67%, and 4 give 75%.
			explainPlan.append("ScanCostReduction", (100 - (100 / fullscans)) + "%");
		} else
			explainPlan.append("ScanCostReduction", "0%");

		return fullscans;
	}

	/**
	 * Turns index keys into the set of _id values stored under them. The plan's IndexMethod,
	 * HitRatio and Unique values decide how each key is sought.
	 */
	private Set indexSeek(BTreeMap indx, Set<Object> keys, Document indexPlan)
	{
		double hitRatio = indexPlan.getDouble("HitRatio");
		boolean uniqueIndex = indexPlan.getBoolean("Unique", false);
		String indexMethod = indexPlan.getString("IndexMethod");

		// Based on this we should now be able to execute the query against
		// the index

		HashSet output = new HashSet();
		for (Object key : keys)
		{
			Object entry = null;

			if (indexMethod.equalsIgnoreCase("IndexLookup"))
			{
				// With every index field matched, a unique index is read with an exact get, and a
				// non-unique one with the prefix "key|", which covers each "key|id" entry. A
				// partial match seeks the bare key as a prefix. For example, index a_b_1 with
				// filter {a:"x"} seeks "x".
				if (hitRatio == 1.0)
				{
					if (uniqueIndex)
						entry = indx.get(((String)key).getBytes());
					else
						entry = indx.prefixSubMap(((String)key + "|").getBytes(), true);
				} else
				{
					entry = indx.prefixSubMap(((String)key).getBytes(), true);
				}
			} else if (indexMethod.equalsIgnoreCase("IndexRangeScan"))
			{
				// A range scan seeks the literal prefix that processKey took from a "^" pattern.
				entry = indx.prefixSubMap(((String)key).getBytes(), true);
			} else if (indexMethod.equalsIgnoreCase("IndexScan"))
			{
				// IndexScan walks every key in the tree. A Pattern key matches with find(), and
				// any other key matches as a string prefix. The parallel walk adds through a
				// synchronized view of the output set.
				Set found = Collections.synchronizedSet(output);
				indx.getKeys().parallelStream().forEach(ikeyb -> {
					String ikey = new String((byte[])ikeyb);
				
					if (key instanceof Pattern)
					{
						if (((Pattern) key).matcher(ikey).find())
						{
							found.add(indx.get(ikeyb));
						}
					}
					else
					{
						if (ikey.startsWith((String)key))
						{
							found.add(indx.get(ikeyb));
						}
					}
				});
			}
			if (entry != null)
			{
				// A prefix seek returns a map whose values are _id strings, and an exact get
				// returns one _id; both end up in the output.
				if (entry instanceof Map)
				{
					for (Object set : ((Map) entry).values())
					{
						if (set instanceof Set)
						{
							output.addAll((Set) set);
						}
						else if (set instanceof String)
						{
							output.add(set);
						}
					}
					
				}
				else if (entry instanceof Set)
				{
					output.addAll((Set)entry );
				}
				else if(entry instanceof String)
					output.add(entry);
			}
		}
		
		return output;
	}

	/**
	 * The index only narrows the candidates: each document found is loaded and tested against the
	 * whole filter, so entries that match the key without matching the filter drop out.
	 */
	private Stream<Document> findInternal(Document filter, Document explainPlan)
	{

		Document bestIndex = getIndex(filter);
		String indexName = ((String) bestIndex.get("IndexName"));

		Set<Object> indexKeys = calculateForIndex(indexName, filter, bestIndex.getString("IndexMethod")); // Returns the key to find from the index

		Object o;

		explainPlan.append("Collection", definition.getString("Name")).append("Filter", filter).append("Plan", bestIndex);

		// With no keys, either because DataScan won or because the filter's values yield none, the
		// query falls back to scanning all data.
		if (indexKeys != null && indexKeys.size() > 0)
		{
			BTreeMap idx = (BTreeMap) indexes.get(indexName);
			o = indexSeek(idx, indexKeys, bestIndex);

			if (o != null)
			{
				if (!(o instanceof HashSet))
				{

					o = Collections.singleton(o);
				}

				return ((Set<Object>) o).stream().parallel().map(pointer -> ((Document) data.get(pointer)))
						.filter(doc -> ICollection.filter(doc, filter));
			} else
			{
				return Stream.empty();
			}
		} else
		{
			// No index option, so revert to a full data scan
			return this.fullScanStream(filter, explainPlan);
		}
	}

	private DBCursor fullScan(Document filter, Document explainPlan)
	{
		explainPlan.append("Collection", definition.getString("Name")).append("Filter", filter).append("Plan", "DataScan");
		return new DBCursor(this.fullScanStream(filter, explainPlan).collect(Collectors.toList()));

	}
	
	private Stream<Document> fullScanStream(Document filter, Document explainPlan)
	{
		explainPlan.append("Collection", definition.getString("Name")).append("Filter", filter).append("Plan", "DataScan");

		// Reads every key of the data map in parallel, so the results come in no fixed order.
		return data.getKeys().parallelStream().map(key -> ((Document) data.get(key)))
				.filter(doc -> ICollection.filter((Document) doc, filter));

		
	}

	// We don't want the individual values anymore, just the keys to search for in the index
	private Set<Object> calculateForIndex(String indexName, Document document, String indexMethod)
	{
		// Returns null for DataScan. Otherwise it gives the index keys for a document or filter,
		// taking fields in index order and stopping at the first one that is absent, null or an
		// operator, or just after a Pattern. For example, index a_b_c_1 with {a:"x", c:"z"} yields
		// {"x"}.
		if (indexName.equalsIgnoreCase("DataScan"))
		{
			return null;
		}
		String geoType =null;
		// Geohash precision when the index options give no "accuracy".
		int geoAccuracy = 12;

		List<Document> ifields = null;
		boolean caseInsensitive = false;
		Document ic = (Document) indexCatalogCache.get(indexName);
		if (ic != null)
		{
			ifields = (List<Document>) ic.getList("Fields");
			Document options = ic.getAsDocument("Options");
			if (options != null)
			{
				if ( options.get("geo") != null)
				{
					geoType = options.getString("geo");
				}
				if ( options.get("accuracy") != null)
				{
					geoAccuracy = options.getInteger("accuracy");
				}
				if ( options.get("caseInsensitive") != null)
				{
					caseInsensitive = options.getBoolean("caseInsensitive",false);
				}
			}
		}

		// Holds one collection of candidate values per field, for processKey to combine.
		ArrayList<java.util.Collection> fieldValues = new ArrayList<java.util.Collection>();
		if (ifields != null)
		{
			for (Map fieldDef : ifields)
			{
				if (!document.containsProjection(((String) fieldDef.get("Name"))))
				{
					break;
				}

				Object val = document.getProjection((String) fieldDef.get("Name"));

				if (val == null)
				{
					break;

				}
				else
				{

					// For a 2d index, a list of point documents becomes the set of their
					// geohashes, and a single point becomes its own set. Geo fields never end the
					// loop, and other geo types add no values.
					if (geoType != null)
					{
						
						if (geoType.equalsIgnoreCase("2d") )
						{
							if (val instanceof Set || val instanceof List)
							{
								Set newVal = new HashSet(); 
								for (Object obj:(java.util.Collection)val)
								{
									if (obj instanceof Document)
									{
										GeoType point = GeoType.fromDoc((Document) obj);
										if (point!=null)
										{
											Set<String> hash = GeoType.encodeGeohash(point,geoAccuracy); 
											if (hash != null)
											{
											newVal.addAll(hash);
											
											}
										}
									}
								}
								fieldValues.add(newVal);
							}
							else
							{
								if(val instanceof Map)
								{
									val = new Document((Map)val);
								}
								if (val instanceof Document)
								{
									GeoType point = GeoType.fromDoc((Document) val);
									if (point!=null)
									{
										Set<String> hash = GeoType.encodeGeohash(point,geoAccuracy); 
										if (hash != null)
										{
											fieldValues.add(hash);
										}
									}
								}
							}
						}
						continue;
					}
					else if (isOperator(val))
					{
						// An operator condition has no key, so it ends the key like an absent field.
						break;
					}
					else if (val instanceof Set || val instanceof List)
					{
						fieldValues.add((java.util.Collection) val);
					}
					else if (val instanceof String)
					{
						// Strings are upper-cased in a caseInsensitive index. Indexing and
						// querying both pass through this method, so stored keys and looked-up
						// keys compare in the same case.
						if (caseInsensitive)
						{
							fieldValues.add(Collections.singleton(((String) val).toUpperCase()));
						}
						else
						{
							fieldValues.add(Collections.singleton(val));
						}
					}
					else
					{
						fieldValues.add(Collections.singleton(val));
					}
					// A Pattern can only be matched against a leading part of the key, so no later
					// field is added after it.
					if (isPattern(val))
					{
						break;
					}
				}
			}
			// Combines the per-field values into the final keys; an empty list of fields gives an
			// empty set, which the callers read as no keys.
			return processKey(fieldValues, 0, "", indexMethod);
			
			
			
		}
		return null;

	}

	private boolean isPattern(Object val)
	{
		return val instanceof Pattern;
	}

	// A document of "$" operators such as {"$gt": 5}; a $geoWithin is answered by a geo index
	private boolean isOperator(Object val)
	{
		// A map counts as an operator only when it is non-empty and every key starts with "$"; a
		// $geoWithin map is left to the geo index.
		return val instanceof Map && !((Map) val).isEmpty() && !((Map) val).containsKey("$geoWithin")
				&& ((Map<?, ?>) val).keySet().stream().allMatch(k -> String.valueOf(k).startsWith("$"));
	}

	// "^" followed by literal characters only, so the keys it matches share that prefix
	private boolean isPrefixPattern(Object val)
	{
		// For example, "^Smi" qualifies, while "^Sm.th" and "Smith" do not.
		return isPattern(val) && ((Pattern) val).pattern().matches("\\^[^\\\\.\\[\\]{}()*+?^$|]*");
	}

	// Every combination of one value per field from pos on, in field order, joined with "|"
	private Set<Object> processKey(ArrayList<java.util.Collection> fieldValues, int pos, String prefix, String indexMethod)
	{
		Set<Object> keys = new HashSet<>();
		// At the end of the fields, a non-empty prefix becomes one key, and with no fields at all
		// no key is made.
		if (pos == fieldValues.size())
		{
			if (pos > 0)
				keys.add(prefix);
			return keys;
		}
		// For example, [{"a1","a2"},{"b"}] gives {"a1|b","a2|b"}. A field with an empty collection
		// produces no keys at all.
		for (Object val : fieldValues.get(pos))
		{
			// Under IndexScan a pattern is kept as the Pattern object itself, so that indexSeek
			// can match it with find().
			if (isPattern(val) && indexMethod.equalsIgnoreCase("IndexScan"))
			{
				keys.add(val);
				continue;
			}
			// A "^Smi" pattern contributes "Smi" to the key, so a range scan can seek it as a
			// prefix.
			String part = isPrefixPattern(val) ? ((Pattern) val).pattern().substring(1) : String.valueOf(val);
			keys.addAll(processKey(fieldValues, pos + 1, pos == 0 ? part : prefix + "|" + part, indexMethod));
		}
		return keys;
	}

	/**
	 * Scores each catalog index that is not marked dirty. Its hits count the index fields matched,
	 * ignoring case, by plain non-operator filter keys, and the ratio is hits divided by the
	 * number of index fields. Only a strictly higher ratio wins, so ties keep the first index
	 * seen. For example, {a:1, b:2} scores 1.0 for a_1 and 2/3 for a_b_c_1.
	 */
	private Document getIndex(Document filter)
	{
		Document bestIndex = (new Document("HitRatio", 0.0)).append("IndexName", "DataScan").append("IndexMethod", "DataScan");
		String indexMethod = "IndexLookup";

		{
			for (Object ikey : indexCatalogCache.keySet())
			{
				Document indexDoc = (Document) indexCatalogCache.get(ikey);
				if (indexDoc.getInteger("dirty", 0) == 0)
				{
					double indexHit = 0;

					Set<String> indexFields = new HashSet<String>();

					List<Document> ifields = (List<Document>) indexDoc.getList("Fields");
					boolean unique = indexDoc.getAsDocument("Options").getBoolean("unique", false);

					for (Map fieldDef : ifields)
					{
						for (Object fkeyo : filter.keySet())
						{
							String fkey = (String) fkeyo;
							if (!fkey.startsWith("$"))
							{
								if (fkey.equalsIgnoreCase((String) fieldDef.get("Name")))
								{

									// Any pattern counts as a hit. A literal "^" prefix pattern is
									// sought as a range, and any other pattern forces a walk of
									// every key in the tree.
									if (isPattern(filter.getProjection(fkey)))
									{
										if (isPrefixPattern(filter.getProjection(fkey)))
										{
											indexHit += 1.0;
											indexFields.add((String) fieldDef.get("Name"));
											indexMethod = "IndexRangeScan";
											break;
										}
										indexMethod = "IndexScan";
										indexFields.add((String) fieldDef.get("Name"));
										indexHit += 1.0;
										break;
									} else if (!isOperator(filter.get(fkey)))
									{
										// An operator condition such as {"$gt": 5} has no key to
										// look up, so it is no hit.

										indexHit += 1.0;
										indexFields.add((String) fieldDef.get("Name"));
									}
								}
							}
							// A $geoWithin condition turns the method into a range scan over
							// geohash prefixes.
							if (filter.get(fkey) instanceof Document)
							{
								if (filter.getAsDocument(fkey).containsKey("$geoWithin"))
								{
									indexMethod = "IndexRangeScan";

								}
							}
						}

					}
					// The scores use no weighting: one hit on a one-field index (1.0) beats two
					// hits on a three-field index (0.67).
					double thisHit = indexHit / ifields.size();

					if (thisHit > bestIndex.getDouble("HitRatio"))
					{
						bestIndex.append("IndexName", (String) ikey);
						bestIndex.append("IndexMethod", indexMethod);
						bestIndex.append("HitRatio", thisHit);
						bestIndex.append("IndexFields", indexFields);
						bestIndex.append("Unique", unique);
					}
				}
			}
		}
		return bestIndex;
	}

	/**
	 * This node keeps the document when |value| mod (replicas + 1) equals nodeNum. Integer values
	 * are used as they are, and other values through hashCode. For example, with 3 replicas the
	 * value 10 gives 10 % 4 = 2, so node 2 keeps it. The hash field must be present.
	 */
	private boolean hash(Document doc, String hashKey)
	{
		Object o = doc.get(hashKey);
		int value;
		if (o instanceof Integer)
		{
			value = (Integer) o;
		}
		else
		{
			value = o.hashCode();
		}
		return (nodeNum == Math.abs(value) % (replicaSet.size() + 1));
	}

	/**
	 * Returns the document when this node keeps it and null when another node owns it; replicated
	 * collections keep every document.
	 */
	private Document routerFilter(Document doc)
	{
		if (replicaType == ReplicaType.Range)
		{
			if (ICollection.filter(doc, replicaRouter))
				return doc;
			else
				return null;
		}
		else if (replicaType == ReplicaType.Hash)
		{
			if (hash(doc, hashKey))
				return doc;
			else
				return null;
		}
		else if (replicaType == ReplicaType.Replicated)
		{
			return doc;
		}
	
		return doc;
	}

	@Override
	public Document save(Document docIn)
	{

		// _id is read before routing, so a document that belongs elsewhere can still be removed by
		// it.
		Object _id = docIn.get("_id");
		Document doc = routerFilter(docIn);

		if (doc != null)
		{

			// Indexing runs before the put so that a unique-key clash stops the document from
			// being stored. A rejected document is still passed on to preProcess and match. The
			// stored document's keys are removed first when the new one passes the unique checks.
			Document before = _id == null ? null : (Document) data.get(_id);
			if (before != null && checkDocumentForAllIndexes(doc))
				deindex(before);
			if (index(doc))
			{
				data.put(_id, doc);
			}

			preProcess(doc);

			this.match(doc);
		}
		else
		{
			// index runs the unique checks and adds keys. When it passes, the stored copy is
			// removed and deindex takes those keys out again.
			if (index(docIn))
			{
				data.remove(_id);
				deindex(docIn);
			}

		}
		// Returns null when the document belongs to another node.
		return doc;
	}

	private void preProcess(Document node)
	{
		this.preProcess(Stream.of(node));
	}

	/**
	 * Adds the _id of each document that matches the "Delta" filter to the delta list.
	 */
	private void preProcess(Stream<Document> in)
	{
		try
		{
			in.forEach(node -> {
				if (definition.containsKey("Delta"))
				{
					if (ICollection.filter(node, definition.getAsDocument("Delta")))
					{
						delta.add(node.getString("_id"));
					}
				}
			});
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public Stream<Document> getDeltas()
	{
		// Returns an endless stream. Each pull takes the newest _id from the tail and loads that
		// document; when the list is empty it sleeps 100 ms and yields nothing.
		return Stream.generate(new Supplier<Document>()
		{
			@Override
			public Document get()
			{
				try
				{
					String id = null;
					
					if (delta != null && delta.getSize()>0)
					{
						id=(String) delta.removeAt(delta.getSize()-1);
					}

					if (id != null)
					{
						return getDocument(id);
					}
					else
					{
						Thread.sleep(100);
					}
				}
				catch (StopIterationException ex)
				{
					throw ex;
				} catch (InterruptedException ex2)
				{

					// Interruption ends the stream through StopIterationException, while other
					// errors are printed and that pull yields nothing.
					throw new StopIterationException(ex2.toString());
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
				return null;
			}
		}).filter((Object o) -> o != null);
	}

	@Override
	public int saveMany(List<Document> docs)
	{
		this.insertMany(docs);
		// Reports the size of the input list, not how many documents were stored.
		return docs.size();
	}

	@Override
	public Document insertOne(Document doc)
	{
		return save(doc);
	}

	@Override
	public long count(Document query)
	{
		if (query == null)
		{
			// A null query returns the number of stored documents without scanning them.
			return data.sizeLong();
		}
		else
		{
			return this.find(query).count();
		}
	}

	@Override
	public Document findOneAndReplace(Document filter, Document replacement, Document options)
	{
		// Only the first match is replaced, and it becomes the replacement's _id.
		Document docIn = this.find(filter).first();
		if (docIn != null)
		{
			Document doc = routerFilter(docIn);

			if (doc != null)
			{
				// The replacement takes over the found document's _id. The old keys are removed
				// when the replacement passes the unique checks, before its keys are added.
				Object _id = doc.getString("_id");

				replacement.append("_id", _id);
				if (checkDocumentForAllIndexes(replacement))
					deindex(doc);

				if (index(replacement))
				{
					data.put(_id, replacement);
				}

				preProcess(replacement);

				this.match(replacement);
			
				return replacement;
			}
			else
			{
				// When the found document belongs to another node, it is removed here and null is
				// returned.
				deindex(docIn);
				data.remove(docIn.getString("_id"));
			}
		}
		else
		{
			// Without a match, an upsert saves the replacement, taking _id from the options when
			// the replacement has none, and returns null.
			if (options.getBoolean("upsert", false))
			{
				if (!replacement.containsKey("_id"))
				{
					replacement.append("_id", options.get("_id"));
				}
				this.save(replacement);
				return null;
			}
		}
		return null;
	}

	@Override
	public Document findOneAndReplace(Document filter, Document replacement)
	{
		return this.findOneAndReplace(filter, replacement, new Document());
	}

	@Override
	public Document findOneAndUpdate(Document filter, Document amendments)
	{
		// Returns the document found, or null when nothing matched, even if an upsert then saved a
		// new one.
		Document doc = this.find(filter).first();

		this.updateInternal(doc, amendments, new Document());
		return doc;
	}

	@Override
	public Document findOneAndUpdate(Document filter, Document amendments, Document updateOpts)
	{
		Document doc = this.find(filter).first();
		this.updateInternal(doc, amendments, updateOpts);

		return doc;
	}

	private void updateInternal(Document doc, Document amendments, Document options)
	{
		if (doc == null)
		{
			// An upsert with no match starts from a document holding only the _id given in the
			// options.
			if (options.getBoolean("upsert", false))
			{
				doc = new Document("_id", options.get("_id"));
			}
		}
		if (doc != null)
		{
			// save removes the stored document's keys when the updated one passes the unique checks.
			doc.applyUpdate(amendments);

			save(doc);

			match(doc);
		}
		else
		{
			System.out.println("not updating " + amendments.toJson());
		}
	}

	@Override
	public Document updateOne(Document filter, Document amendments)
	{
		return this.findOneAndUpdate(filter, amendments, new Document());
	}

	@Override
	public Document updateOne(Document filter, Document amendments, Document options)
	{
		return this.findOneAndUpdate(filter, amendments, options);
	}

	@Override
	public int updateMany(Document filter, Document amendments, Document options)
	{
		AtomicInteger count = new AtomicInteger(0);

		// Counts every matched document, whether or not save then stored it.
		this.find(filter).stream().forEach(doc -> {
			count.incrementAndGet();

			this.updateInternal(doc, amendments, options);
		});
		return count.get();
	}

	@Override
	public int updateMany(Document filter, Document amendments)
	{
		AtomicInteger count = new AtomicInteger(0);

		this.find(filter).stream().forEach(doc -> {
			count.incrementAndGet();

			this.updateInternal(doc, amendments, new Document());
		});
		return count.get();
	}

	@Override
	public int insertMany(List<Document> listRecs)
	{
		AtomicInteger count = new AtomicInteger(0);

		// bulkIndex runs the unique checks in order and indexes the documents it accepts. Each
		// accepted document that this node keeps is then stored, queued and counted.
		this.bulkIndex(listRecs.stream()).parallelStream().forEach(doc -> {
			String _id = (String) doc.get("_id");
			Document d = routerFilter(doc);

			if (d != null)
			{
				data.put(_id, d);

				preProcess(d);

				this.match(d);
				count.incrementAndGet();
			}
		});

		return count.get();
	}

	@Override
	public Document findOneAndDelete(Document filter)
	{
		Document doc = this.find(filter).first();
		if (doc != null)
		{
			// Removing the data first and then the keys means a concurrent reader can find a key
			// whose document is already gone.
			data.remove(doc.getString("_id"));
			deindex(doc);

		}

		return doc;
	}

	@Override
	public Document deleteOne(Document filter)
	{
		return this.findOneAndDelete(filter);

	}

	@Override
	public int deleteMany(Document filter)
	{
		// An empty filter truncates the collection: the data and every index tree are cleared, and
		// the count from before the clear is returned.
		if (filter.keySet().size() > 0)
		{
			AtomicInteger  count = new AtomicInteger(0);

			this.find(filter).stream().forEach(doc -> {
				// Only documents this call actually removed are counted and deindexed.
				if(data.remove(doc.getString("_id")) != null)
				{
					count.incrementAndGet();
					deindex(doc);
				}
			});
			return count.get();
		}
		else
		{
			int s = data.getSize();
			System.out.println("Truncating " + s + " records from " + definition.getString("Name") + "...");
			data.clear();
			for (Object indexName : indexes.keySet())
			{
				((BTreeMap) indexes.get(indexName)).clear();
			}
			if (indexes.containsKey(STANDARDINDEX))
				((BTreeMap) indexes.get(STANDARDINDEX)).clear();
			return s;
		}

	}

	/**
	 * Keeps the schema's index object per name until initialiseCollection resets the cache.
	 */
	private IIndex getCacheIndex(String indexName)
	{
		if (!schemaIndexCache.containsKey(indexName))
		{
			schemaIndexCache.put(indexName, this.getSchDoc().getIndex(indexName));
		}
		return schemaIndexCache.get(indexName);
	}

	private synchronized ITable getCacheTable(String tableName)
	{
		if (!tables.containsKey(tableName))
		{
			tables.put(tableName, this.getSchDoc().getTable(tableName));
		}
		return tables.get(tableName);
	}

	/**
	 * Builds a record's standardised values. The record's table, which defaults to the collection
	 * name, gives its purposes; each purpose gives its columns, and each column gives its maps.
	 * Returns null when the collection has no standard index.
	 */
	public Document standardise(Document record)
	{
		BTreeMap stdIndex = (BTreeMap) indexes.get(STANDARDINDEX);
		if (stdIndex != null)
		{
			Document stds = null;

			if (record.getString("_id") != null)
				stds = (Document) stdIndex.get(record.getString("_id").getBytes());

			stds=null;
			
			if (stds == null || stds.size() == 0)
			{

				String tableName = record.getString("Table", definition.getString("Name")); // Default to the collection name if the table is not specified in the record
				stds = new Document();
				List<IPurpose> tp = this.getSchDoc().getPurposes(tableName);

				// Process each concept group
				for (IPurpose p : tp)
				{
					List<PurposeColumn> pcs = this.getSchDoc().getPurposeColumns(p.getPurposeName(), tableName);
					for (PurposeColumn pc : pcs)
					{
						List<PurposeColumnMap> pcms = this.getSchDoc().getPurposeColumnMaps(pc.getPurposeName(),pc.getColumn(), tableName);
						MatchProcInterface proc = pc.createMatchProc();
						ArrayList<Standardized> sa = null;
						try
						{
							sa = new ArrayList<Standardized>();
							// getWords returns the token lists first and the original text second.
							// Each token list is standardised by the column's match procedure.
							Object[] objects = INode.getWords(record, pcms, pc.popRuleSet().getRuleAnon(), new Date());

							ArrayList<ArrayList<String>> baseTokensALL = (ArrayList<ArrayList<String>>) objects[0];

							String originalText = (String) objects[1];

							for (ArrayList<String> baseTokens : baseTokensALL)
							{
								Standardized stdItem = proc.standardise(originalText,baseTokens.toArray(new String[baseTokens.size()]));
								// Only results with calculated words are kept, so a column that
								// produces none leaves no entry.
								if (stdItem.getCalculatedWords() != null)
								{

									sa.add(stdItem);

								}

							}

						} catch (Exception e)
						{
							e.printStackTrace();
						}
						if (sa.size() > 0)
						{
							stds.append(pc.getColumn(), INode.serialize(sa));
						}

					}
				}

			}
			return stds;
		}
		return null;
	}

	/**
	 * Returns false when any unique index already maps one of this document's keys to a different
	 * _id. A key held by the document's own _id, or no key at all, passes. For example, if email
	 * "a@x" is held by "7", saving _id "9" with that email fails, while resaving "7" passes.
	 */
	private boolean checkDocumentForAllIndexes(Document doc)
	{
		boolean allowUpdate = true;
		for (Object ikey : indexCatalogCache.keySet())
		{
			String indexName = (String) ikey;
			boolean unique = isUniqueIndex(indexName);

			if (unique)
			{
				String _id = doc.getString("_id");
				boolean found = false;
				String matchedId = null;

				Set s = existsInIndex(indexName, doc);

				if (s.size() > 0 && _id != null)
				{
					for (Object candidate : s)
					{
						// The _id is compared ignoring case.
						if (((String) candidate).equalsIgnoreCase(_id))
						{
							matchedId = (String) candidate;
							found = true;
							break;
						}
					}
				}

				if (!found)
				{
					if (_id == null)
					{
						doc.append("_id", matchedId);
					}
					else if (s.size() > 0)
					{
						// Unique index exists, but with another _id
						allowUpdate = false;

					}
				}

			}
		}
		return allowUpdate;

	}

	private List<Document> bulkIndex(Stream<Document> docs)
	{
		// The documents are checked in order, and each one that passes takes its unique keys at
		// once, so a later document of the batch with the same key is refused as a later save is.
		List<Document> idocs = docs.sequential().filter(doc -> {
			if (!checkDocumentForAllIndexes(doc))
				return false;
			if (routerFilter(doc) != null)
				for (Object ikey : indexCatalogCache.keySet())
					if (isUniqueIndex((String) ikey))
						index((String) ikey, doc);
			return true;

		}).collect(Collectors.toList());

		// The unique indexes have taken their keys above; the others are filled in one pass each.
		for (Object ikey : indexCatalogCache.keySet())
		{
			String indexName = (String) ikey;
			if (!isUniqueIndex(indexName))
				this.bulkIndex(indexName, idocs.stream());

		}

		if (indexes.containsKey(STANDARDINDEX))
			this.bulkIndex(STANDARDINDEX, idocs.stream());
		return idocs;

	}

	/**
	 * This is all or nothing: if any unique check fails, no key is written. Otherwise every
	 * catalog index and the standard index take the document's keys.
	 */
	private boolean index(Document doc)
	{
		if (checkDocumentForAllIndexes(doc))
		{
			for (Object ikey : indexCatalogCache.keySet())
			{
				String indexName = (String) ikey;
				this.index(indexName, doc);
			}

			if (indexes.containsKey(STANDARDINDEX))
				this.index(STANDARDINDEX, doc);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Only indexes where the document's keys currently resolve to something are touched.
	 */
	private boolean deindex(Document doc)
	{
		for (Object ikey : indexCatalogCache.keySet())
		{
			String indexName = (String) ikey;
			if (existsInIndex(indexName, doc).size() > 0)
				this.deindex(indexName, doc);
		}

		if (indexes.containsKey(STANDARDINDEX))
			this.deindex(STANDARDINDEX, doc);
		return true;
	}

	private boolean deindex(String indexName, Document doc)
	{
		if (indexName.equalsIgnoreCase(STANDARDINDEX))
		{
			BTreeMap index = (BTreeMap) indexes.get(indexName);
			// The standard index is keyed by _id alone.
			index.remove(doc.getString("_id").getBytes());
		}
		else
		{
			boolean unique = isUniqueIndex(indexName);

			Set<Object> indexKeys = calculateForIndex(indexName, doc, "IndexLookup"); // Returns the key to find from the index

			if (indexKeys != null && indexKeys.size() > 0)
			{
				BTreeMap index = (BTreeMap) indexes.get(indexName);

				// A unique key is removed whichever _id it maps to, so callers run the unique
				// checks first to be sure the key belongs to this document.
				if (unique)
				{
					for (Object key:indexKeys)
					{
						index.remove(((String)key).getBytes());
					}
				}
				else
				{
					for (Object key:indexKeys)
					{
						// For non-unique indexes, only this document's "value|_id" key is removed;
						// other documents sharing the value keep theirs.
						index.remove((key+"|" + doc.getString("_id")).getBytes());
					}
				}
			}

		}
		return true;
	}

	/**
	 * Reads the "unique" option from the cached catalog; an unknown name counts as not unique.
	 */
	private boolean isUniqueIndex(String indexName)
	{
		Object ic = indexCatalogCache.get(indexName);
		if (ic != null)
		{
			Document options = ((Document) ic).getAsDocument("Options");

			return options.getBoolean("unique", false);
		}
		return false;
	}

	private boolean isFuzzyIndex(String indexName)
	{
		Object ic = indexCatalogCache.get(indexName);
		if (ic != null)
		{
			Document options = ((Document) ic).getAsDocument("Options");

			return options.getBoolean("fuzzy", false);
		}
		return false;
	}

	
	/**
	 * Indexes a stream of documents into one index, holding its lock for the whole pass while the
	 * documents are handled in parallel. Documents this node does not keep are skipped. Returns
	 * false when the index is not open or the stream is null.
	 */
	private boolean bulkIndex(String indexName, Stream<Document> docs)
	{
		if (!indexes.containsKey(indexName))
		{
			System.out.println("Index is not found " + indexName);
			return false;
		}

		if (docs != null)
		{

			indexLock.get(indexName).lock();
			
			BTreeMap index = (BTreeMap) indexes.get(indexName);

			boolean isFuzzy = isFuzzyIndex(indexName);
			boolean unique = isUniqueIndex(indexName);

			IIndex matchI = this.getCacheIndex(indexName);

			docs.parallel().forEach(doc -> {			

				if (this.routerFilter(doc) != null)
				{
					String id = doc.getString("_id");

					if (indexName.equalsIgnoreCase(STANDARDINDEX) && id!=null)
					{
						// The standard index stores each document's standardised values under its
						// _id.
						index.put(id.getBytes(), standardise(doc));
							
					}
					else if (isFuzzy && id!=null)
					{
						String tableName = doc.getString("Table", definition.getString("Name")); // Default to the collection name if the table is not specified in the record
						if (tableName != null)
						{
							ITable table = this.getCacheTable(tableName);
							if (table != null)
							{
								Object keyField = doc.getProjection(table.getKeyField());

								java.util.Collection<String> useKeyList;

								useKeyList = this.getMatchKeys(doc, table, matchI, false);
								
								for (String matchKey : useKeyList)
								{
									try
									{
										// Search-flagged indexes store "S:key|id". Match-flagged
										// indexes, and indexes with neither flag, store
										// "INDEXNAME:key|id"; an index with both flags gets both
										// entries.
										if (matchI.isSearch() && matchKey.length() > 0)
											index.put(("S:" + matchKey+ "|" + id).getBytes(), id);
										if ((matchI.isMatch() || !(matchI.isSearch() || matchI.isMatch())) && matchKey.length() > 0)
											index.put((matchI.getIndexName() + ":" + matchKey + "|" + id).getBytes(), id);
									} catch (Exception e1)
									{
										if (index==null)
										{
											System.out.println(matchI.getIndexName());
										}
										e1.printStackTrace();
									}

								}

							}
						}
					}
					else
					{
						Set<Object> indexKeys = calculateForIndex(indexName, doc, "IndexLookup"); // Returns the key to find from the index
						if (indexKeys.size() > 0)
						{
							for (Object key:indexKeys)
							{
								if (! unique)
								{
									// A non-unique index stores "key|id", so documents sharing a
									// value keep separate entries; for example, "Smith|42" maps to
									// "42". A unique index stores the bare key.
									index.put((key+"|" + id).getBytes(), id);
								}
								else
								{
									index.put(((String)key).getBytes(), id);
								}
							}
						
						}
					}

				}
			});
			
			try
			{
				// Errors from the unlock are swallowed.
				indexLock.get(indexName).unlock();
			} catch (Exception e)
			{
				// ignored
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Indexes one document into one index, locking the index only while it writes. The standard
	 * index, fuzzy indexes and ordinary indexes each build their keys differently.
	 */
	private boolean index(String indexName, Document doc)
	{
		if (doc != null)
		{
			String id = doc.getString("_id");
			boolean normalIndex = true;

			if (indexName.equalsIgnoreCase(STANDARDINDEX))
			{
				BTreeMap index = (BTreeMap) indexes.get(STANDARDINDEX);

				if (index != null)
				{
					normalIndex = false;
					
					indexLock.get(indexName).lock();
					index.put(id.getBytes(), standardise(doc));
					indexLock.get(indexName).unlock();
					
				}
			}
			else if (isFuzzyIndex(indexName) &&  id!=null)
			{
				// The table defaults to the collection name, as it does in bulkIndex.
				String tableName = doc.getString("Table", definition.getString("Name")); // Default to the collection name if the table is not specified in the record

				if (tableName != null)
				{
					Document rec = doc;
					if (tableName != null)
					{
						if (rec != null)
						{
							ITable table = this.getSchDoc().getTable(tableName);

							if (table != null)
							{
								normalIndex = false;

								// The schema is read directly here rather than through the caches
								// that bulkIndex uses.
								Object keyField = rec.getProjection(table.getKeyField());
								IIndex matchI = this.getSchDoc().getIndex(indexName);

								java.util.Collection<String> useKeyList;
								useKeyList = this.getMatchKeys(rec, table, matchI, false);
								
								{
									BTreeMap index  = (BTreeMap) indexes.get(indexName);
									indexLock.get(indexName).lock();
									for (String matchKey : useKeyList)
									{
										try
										{
											if (matchI.isSearch() && matchKey.length() > 0)
												index.put(("S:" + matchKey+ "|" + id).getBytes(), id);
											if ((matchI.isMatch() || !(matchI.isSearch() || matchI.isMatch())) && matchKey.length() > 0)
												index.put((matchI.getIndexName() + ":" + matchKey + "|" + id).getBytes(), id);
										} catch (Exception e)
										{
											if (index==null)
											{
												System.out.println(matchI.getIndexName());
											}
											e.printStackTrace();
										} 

									}
									indexLock.get(indexName).unlock();

								}
							}
						}
					}
					return true;
				}
			}
			if (normalIndex)
			{
				boolean unique = isUniqueIndex(indexName);
				// Returns true only when at least one key was written; a document without the
				// first index field gives no keys and returns false.
				Set<Object> indexKeys = calculateForIndex(indexName, doc, "IndexLookup"); // Returns the key to find from the index
				if (indexKeys.size() > 0)
				{
					BTreeMap index = (BTreeMap) indexes.get(indexName);
					indexLock.get(indexName).lock();
					for (Object key:indexKeys)
					{
						if (! unique)
						{
							index.put((key+"|" + id).getBytes(), id);
						}
						else
						{
							index.put(((String)key).getBytes(), id);
						}
					}
					try
					{
						indexLock.get(indexName).unlock();
					} catch (Exception e)
					{
						// ignored
					}
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * Finds the _id values already stored under this document's keys. It seeks with IndexLookup at
	 * hit ratio 1, so a unique index gets an exact get and a non-unique one a "key|" prefix seek.
	 */
	private Set existsInIndex(String indexName, Document doc)
	{
		BTreeMap index = (BTreeMap) indexes.get(indexName);

		Set<Object> indexKeys = calculateForIndex(indexName, doc, "IndexLookup"); // Returns the key to find from the index
		Document indexdef = (Document) indexCatalogCache.get(indexName);
		return indexSeek(index, indexKeys, new Document("HitRatio", 1.0).append("Unique", indexdef.getAsDocument("Options").getBoolean("unique", false)).append("IndexMethod", "IndexLookup"));
	}

	/**
	 * Deletes the collection's file and its _RELS, _TASKS and _Queue companions from DBPath plus
	 * Path, which is where getData opens them. Delete failures are ignored.
	 */
	public static void drop(Document definition)
	{
		List<File> dirs = new ArrayList<File>();

		dirs.add(new File(definition.getString("DBPath") + definition.getString("Path") + File.separator + definition.getString("Name")));
		dirs.add(new File(definition.getString("DBPath") + definition.getString("Path") + File.separator + definition.getString("Name") + "_RELS"));
		dirs.add(new File(definition.getString("DBPath") + definition.getString("Path") + File.separator + definition.getString("Name") + "_TASKS"));
		dirs.add(new File(definition.getString("DBPath") + definition.getString("Path") + File.separator + definition.getString("Name") + "_Queue"));

		for (File dir : dirs)
		{

			try
			{
				if (dir.exists())
				{
					FileUtils.forceDelete(dir);
				}
			} catch (IOException e)
			{
			}
		}

	}

	@Override
	public void drop()
	{
		// Same file removal as the static drop. The open trees and the catalog are then cleared,
		// and the collection is disconnected.
		List<File> dirs = new ArrayList<File>();

		dirs.add(new File(definition.getString("DBPath") + definition.getString("Path") + File.separator + definition.getString("Name")));
		dirs.add(new File(definition.getString("DBPath") + definition.getString("Path") + File.separator + definition.getString("Name") + "_RELS"));
		dirs.add(new File(definition.getString("DBPath") + definition.getString("Path") + File.separator + definition.getString("Name") + "_TASKS"));
		dirs.add(new File(definition.getString("DBPath") + definition.getString("Path") + File.separator + definition.getString("Name") + "_Queue"));

		for (File dir : dirs)
		{

			try
			{
				if (dir.exists())
				{
					FileUtils.forceDelete(dir);
				}
			} catch (IOException e)
			{
			}
		}

		try
		{
			if (indexes != null)
			{
				for (Object index : indexes.values())
				{
					((BTreeMap) index).clear();
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			if (indexes != null)
			{
				indexes.clear();
			}
			if (indexCatalogStore != null)
			{
				if (!indexCatalogStore.isClosed())
				{
					indexCatalogStore.clear();
				}
			}

			this.disconnect();

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	

	@Override
	public Stream<Document> aggregate(List<Document> in, List<Document> pipeline)
	{
		try
		{
			// These stages are refused at the local level: the exception is printed and null is
			// returned instead of being thrown.
			throw new Exception("Aggregate iterable cannot be called at the local level");

		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
	}

	@Override
	public Stream<Document> aggregate(List<Document> pipeline, Document options)
	{
		try
		{
			throw new Exception("Aggregate iterable cannot be called at the local level");

		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}	}
	@Override
	public Stream<Document> aggregate(List<Document> pipeline)
	{
		try
		{
			// Runs the pipeline through the parent collection.
			return parent.aggregate(pipeline);
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}	
	}
	
	@Override
	public Document aggregateMetadata(List<Document> in, List<Document> pipeline)
	{
		try
		{
			return parent.aggregateMetadata(in,pipeline);
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}	}
	
	@Override
	public Document aggregateMetadata(List<Document> pipeline)
	{
		try
		{
			return parent.aggregateMetadata(pipeline);
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}	}
	
	@Override
	public DBCursor listIndexes()
	{
		// Each entry is {name, Fields}, where Fields is the whole catalog entry. A HashSet is
		// used, so the order is not kept.
		HashSet<Document> indexOut =new HashSet<Document>();

		for (Object name : indexCatalogCache.keySet())
		{
			indexOut.add(new Document("name",name).append("Fields", indexCatalogCache.get(name)));
		}

		return new DBCursor(indexOut);
	}

	public boolean isExplaining()
	{
		return explaining;
	}

	@Override
	public void setExplaining(boolean explaining)
	{
		this.explaining = explaining;

	}

	@Override
	public DBCursor executeCommand(String command, User user, Session session)
	{
		long start = System.currentTimeMillis();

		DBCursor ret = Container.executeCommand(this,command, user, session);

		// Commands that run longer than 10 seconds are logged, shortened to 37 characters plus
		// "..." when longer than 40.
		if ((System.currentTimeMillis()-start)>10000)
		{
			String c = command;
			if (c.length()>40)
			{
				c=c.substring(0, 37)+"...";
			}
			System.out.println("Command ("+c+") completed in "+ (System.currentTimeMillis()-start)+"ms");
		}
		return ret;
		

	}

	@Override
	public <TResult> Iterable<TResult> distinct(String fieldName, Class<TResult> resultClass)
	{
		// Scans the whole collection and keeps each distinct projected value; documents without
		// the field add null.
		HashSet<TResult> set = new HashSet<TResult>();
		DBCursor f = this.find();
		while (f.hasNext())
		{
			TResult t = (TResult) f.next().getProjection(fieldName);
			set.add(t);

		}
		return set;
	}
	@Override
	public Stream bucket(Document bucketDef,Stream<Document> in,Document options)
	{
		try
		{
			throw new Exception("bucket iterable cannot be called at the local level");

		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}	}

	@Override
	public Document getDocument(Object pointer)
	{
		return (Document) data.get(pointer);
	}

	@Override
	public Document getIndexPrefixSubMap(String indexName, String key, boolean inclusive)
	{
		Document d = new Document();
		BTreeMap tree = (BTreeMap) indexes.get(indexName);
		if (tree != null)
		{
			d.putAll(tree.prefixSubMap(key.getBytes(), inclusive));
		}
		return d;
	}

	@Override
	public Document keyCount(String indexName)
	{
		BTreeMap collIndex = (BTreeMap)indexes.get(indexName);
		if (collIndex!=null)
		{
			return new Document((HashMap) collIndex.keySet().stream().map( key-> {
				String keyValue = new String((byte[])key);
				// Splits each key on ':' or '|' and counts entries by the second part. For
				// example, "NAME:smith|42" splits into NAME, smith and 42, so it counts toward
				// "smith". Every key must contain one of those separators.
				keyValue=keyValue.split(":|\\|")[1];
				

				return keyValue;
			}).collect(Collectors.groupingBy(Function.identity(), Collectors.counting())));
			
		}
		return null;
	}
	

	@Override
	public Document conceptCount(String indexName)
	{
		
		BTreeMap collIndex = (BTreeMap)indexes.get(indexName);
		// For the standard index, counts how many documents have standardised values for each
		// column name.
		return new Document((HashMap) collIndex.values().stream().map(doc -> ((Document) doc).keySet())
				.flatMap(c -> ((Set<String>) c).stream())
				.collect(Collectors.groupingBy(Function.identity(), Collectors.counting())));
	}

	@Override
	public Document getStandardised(String indexName, String id)
	{
		return (Document) ((BTreeMap) indexes.get(indexName)).get(id.getBytes());
	}

	@Override
	public void saveTable(Document def)
	{
		// Each schema edit ends in updateDefinition, which saves the schema through the parent and
		// rebuilds the indexes.
		this.getSchDoc().addTable(def.toObject(Table.class));

		this.updateDefinition();
	}

	@Override
	public Document getTable(String tableName)
	{
		return Document.parse(new Gson().toJson(this.getSchDoc().getTable(tableName), Table.class));
	}

	@Override
	public void deleteTable(String tableName)
	{
		this.getSchDoc().deleteTable(tableName);
		this.updateDefinition();
	}

	@Override
	public void saveConceptGroup(Document def)
	{
		this.getSchDoc().addPurpose(def.toObject(Purpose.class));
		this.updateDefinition();
	}

	@Override
	public void deleteConceptGroup(String purposeName)
	{
		this.getSchDoc().deletePurpose(purposeName);
		this.updateDefinition();
	}

	@Override
	public void saveConcept(Document def)
	{
		this.getSchDoc().addPurpose(def.toObject(Purpose.class));
		this.updateDefinition();
	}

	@Override
	public void deleteConcept(String purposeName, String purposeColumn)
	{
		this.getSchDoc().deletePurposeColumn(purposeName, purposeColumn);
		this.updateDefinition();
	}

	@Override
	public void saveConceptMapping(Document def)
	{
		this.getSchDoc().addPurposeColumnMap(def.toObject(PurposeColumnMap.class));
		this.updateDefinition();
	}

	@Override
	public void deleteConceptMapping(Document def)
	{
		this.getSchDoc().deletePurposeColumnMap(def.toObject(PurposeColumnMap.class));
		this.updateDefinition();
	}

	@Override
	public void saveMatchRule(Document def)
	{
		this.getSchDoc().addRule(def.toObject(Rule.class));
		this.updateDefinition();
	}

	@Override
	public void saveMatchRules(List<Document> defs)
	{
		
		ISchemaMeta schema = getSchDoc();
		// All rules are deleted by their order before the new list is added, so the result holds
		// exactly the rules given.
		for (IRule rule:schema.getRules(null))
		{
			schema.deleteMatchRule(rule.getOrder());
		}
		for (Document def : defs)
		{
			schema.addRule(def.toObject(Rule.class));
		}
		schDoc = schema;
		this.updateDefinition();
	}

	@Override
	public void deleteMatchRule(long order)
	{
		this.getSchDoc().deleteMatchRule(order);
		this.updateDefinition();
	}

	@Override
	public void saveFuzzyIndex(Document def)
	{
		this.getSchDoc().addIndex(def.toObject(Index.class));
		this.updateDefinition();
	}

	@Override
	public void deleteFuzzyIndex(String indexName)
	{
		this.getSchDoc().deleteIndex(indexName);
		this.updateDefinition();
	}

	@Override
	public void removeFuzzy()
	{
		this.schDoc = null;
		this.updateDefinition();

	}

	/**
	 * With no schema, an empty one is created, so edits made without a schema start from scratch.
	 */
	private ISchemaMeta getSchDoc()
	{
		if (schDoc == null)
		{
			schDoc=SchemaMeta.createSchemaMeta(new Document());
		}
		return schDoc;
	}

	@Override
	public Document getDefinition()
	{
		return this.parent.getDefinition();
	}

	/**
	 * Writes the schema into this definition and the parent's; with no schema, both lose their
	 * "Definition". initialiseCollection then rebuilds the indexes.
	 */
	private void updateDefinition()
	{
		if (schDoc!=null)
		{
			Document doc = schDoc.toDocument();
			
			definition.append("Definition", doc);

			parent.updateDefinition(doc);

		}
		else
		{
			definition.remove("Definition");
			parent.updateDefinition(null);
		}
		this.initialiseCollection();
	}

	public ReplicaType getReplicaType()
	{
		return replicaType;
	}

	public void setReplicaType(ReplicaType replicaType)
	{
		this.replicaType = replicaType;
	}

	public ICollection getParent()
	{
		return parent;
	}

	
	/**
	 * Takes a schema definition from outside and re-initialises without notifying the parent.
	 */
	@Override
	public void updateDefinition(Document def)
	{
		this.definition.append("Definition", def);
		schDoc = SchemaMeta.createSchemaMeta(def);
		this.initialiseCollection();
	}

	public boolean match(Document node)
	{
		// Only documents with a "Table" field are queued, and only while a MatchCollection exists.
		if (matchCollection != null && node.containsKey("Table"))
		{
			matchCollection.offer(node);
			return true;
		}
		return false;

	}

	@Override
	public DBCursor peekQueue()
	{
		if (matchCollection != null)
		{
			return matchCollection.peekAll();
		}
		return new DBCursor();
	}

	@Override
	public void resolveTask(Document mr)
	{
		if (matchCollection != null)
		{
			matchCollection.resolveTask(mr);
		}

	}

	@Override
	public Stream<Document> findStream(Document filter)
	{
		Stream<Document> result;
		Document explainPlan = new Document();
		long t = System.currentTimeMillis();
		result = this.findStream(filter, explainPlan);

		t = System.currentTimeMillis() - t;
		if (explaining)
		{
			explainPlan.append("Elapsed", t + "ms");
			logger.info(explainPlan.toJson());
		}
		return result;
	}

	@Override
	public Map<Integer, ICollection> getReplicaConnections()
	{
		return parent.getReplicaConnections();
	}

	static class BucketRange {

		public Double upper;
		public Document document;

		public BucketRange(Double u,Document d)
		{
			this.upper=u;
			this.document=d;
		}
	}

	public Document score(Document base, Document other, boolean forSearch)
	{
		try
		{
			return this.calculateScore(base, other, forSearch).toDocument();

		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;

	}

	@Override
	public DBCursor findFuzzy(Document filter)
	{
		return null;
	}

	@Override
	public DBCursor findFuzzy(String textQuery)
	{
		return null;
	}

	@Override
	public Stream match(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	/**
	 * Fetches a cursor stream from another node and runs the parent's match over it. A node that
	 * is not remote yields an empty stream.
	 */
	public Stream match(Document asDocument, long nodeid, long connectionid, long cursorid,Document options)
	{
		ICollection remote = this.getReplicaConnections().get((int)nodeid);
		// Open up a remote stream to the cursor
		if (remote instanceof CollectionRemote)
		{
			Stream in = ((CollectionRemote)remote).getClient().remoteGetStream(connectionid,cursorid);
			
			return this.getParent().match(asDocument, in, options);
			
		}
		else
		{
			return Stream.empty();
		}

		
	}

	@Override
	public Stream analyse(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Stream sort(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Stream fuzzySearch(String string, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Stream fuzzyMatch(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Stream spinOut(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Stream getRelated(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Stream rematch(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Stream classifierBuild(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Stream classifierPredict(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public DBCursor traverseTop(Document from, String relType)
	{
		return null;
	}

	@Override
	public Stream arrf(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Stream classifierTree(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Stream coerce(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Stream compare(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Stream project(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Stream evaluate(Document asDocument, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Map<Document, List<Document>> split(List<Document> asLIST, Stream<Document> in,Document options)
	{
		return null;
	}

	@Override
	public Document fuzzyMatch(Document matchNode, List<IIndex> matchIndexes)
	{
		return null;
	}

	@Override
	public void updateDelta(Document def)
	{
		this.definition.append("Delta", def);
		// Re-initialising with a "Delta" entry opens the delta list, so later saves start
		// queueing.
		this.initialiseCollection();
	}

	@Override
	public Stream<Document> writeRel(Document options,Stream<Document> in, Document globalOptions)
	{
		return null;
	}

	@Override
	public Stream<Document> script(Document scriptStatements, Stream<Document> in, Document stageoptions)
	{
		return null;
	}

	@Override
	public DBCursor getMatchTypes()
	{
		Map<String, Document> mt = this.getSchDoc().getMatchTypes();
		List<Document> out = new ArrayList<Document>();
		
		for (String k : mt.keySet())
		{
			// Each match type document is returned with its key added as "Name".
			out.add((mt.get(k)).append("Name", k));
		}
		return new DBCursor(out);
	}

	@Override
	public void saveFuzzyIndexes(List<Document> def)
	{
		// Replaces every fuzzy index in the schema with the given list, then re-initialises.
		ISchemaMeta sch = this.getSchDoc();
		for (IIndex i:sch.getIndexes())
		{
		sch.deleteIndex(i.getIndexName());
		}
		
		for (Document de:def)
		{
			sch.addIndex(de.toObject(Index.class));
		}

		this.updateDefinition(sch.toDocument());
	}

	@Override
	public DBCursor getFlows()
	{
		return null;
	}

	@Override
	public DBCursor getBooks()
	{
		return null;
	}

	@Override
	public DBCursor getFlow(String name)
	{
		return null;
	}

	@Override
	public Stream<Document> validate(String string, Stream<Document> in, Document stageoptions)
	{
		return null;
	}

	@Override
	public Stream<Document> task(Document options, Stream<Document> in, Document globalOptions)
	{
		return null;
	}

	@Override
	public Document saveTask(Document task)
	{
		// Tasks live in the companion _TASKS collection.
		return this.getTaskCollection().save(task);
	}

	@Override
	public Stream<Document> getNodes()
	{
		return null;
	}

	@Override
	public Stream<Document> skip(long skip, Stream in, Document options)
	{
		try
		{
			throw new Exception("skip is not to be called at the local level");

		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}	}

	@Override
	public Stream<Document> limit(long limit, Stream in, Document options)
	{
		try
		{
			throw new Exception("limit is not to be called at the local level");

		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}	}

	
	@Override
	public Stream out(String target, Stream<Document> in,Document options)
	{
		try
		{
			throw new Exception("out is not to be called at the local level");

		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Stream<Document> group(Document object, Stream<Document> in, Document options)
	{
		try
		{
			throw new Exception("group is not to be called at the local level");

		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Stream<Document> lookup(Document object, Stream<Document> in, Document options)
	{
		try{
			throw new Exception("lookup is not to be called at the local level");
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Stream<Document> join(Document object, Stream<Document> in, Document options)
	{

		try{
			throw new Exception("join is not to be called at the local level");
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public Stream<Document> minus(Document object, Stream<Document> in, Document options)
	{
		try{
			throw new Exception("minus is not to be called at the local level");
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public Stream<Object> unwind(Document unwindOptions, Stream<Document> in, Document options)
	{
		try
		{
			throw new Exception("unwind is not to be called at the local level");

		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}		
	}

	@Override
	public Stream<Document> count(Document options, Stream<Document> in, Document globalOptions)
	{
		try
		{
			throw new Exception("count is not to be called at the local level");

		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}		}

	@Override
	public Stream<Document> first(Document options, Stream<Document> in, Document globalOptions)
	{
		try
		{
			throw new Exception("first is not to be called at the local level");

		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}		}



	@Override
	public Stream<Document> last(Document options, Stream<Document> in, Document globalOptions)
	{

		try
		{
			throw new Exception("last is not to be called at the local level");

		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Stream<Document> between(Document options, Stream<Document> in, Document globalOptions)
	{
		try
		{
			throw new Exception("between is not to be called at the local level");

		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}		
	}

	@Override
	public Stream<Document> cluster(Document options, Stream<Document> in, Document globalOptions)
	{
		try
		{
			throw new Exception("cluster is not to be called at the local level");

		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}		}
	
	protected Collection getRelCollection()
	{
		// Reaches the companion through the database by name plus "_RELS"; a companion collection
		// gets null.
		if (!isSpecialCollection())
		{
			return (Collection) getDatabase().getRelCollection(this.getDefinition().getString("Name") + "_RELS");
		}
		else
		{
			return null;
		}
	}

	protected Collection getTaskCollection()
	{
		if (!isSpecialCollection())
		{
			return (Collection) getDatabase().getTaskCollection(this.getDefinition().getString("Name") + "_TASKS");
		}
		else
		{
			return null;
		}
	}

	@Override
	public DBCursor findRelationships(Document filter)
	{
		return this.getRelCollection().find(filter);
	}

	@Override
	public Document saveRelationship(Document relationship)
	{
		// Replaces the relationship with the same fromCol, toCol and relType, or saves it when
		// none exists.
		Document filter = new Document("fromCol",relationship.get("fromCol")).append("toCol",relationship.get("toCol")).append("relType",relationship.get("relType"));
		return this.getRelCollection().findOneAndReplace(filter,relationship, new Document("upsert",true));
	}

	
	@Override
	public DBCursor findTasks(Document filter)
	{
		return this.getTaskCollection().find(filter);
	}

	@Override
	public DBCursor aggregateTasks(ArrayList<Document> andlist)
	{
		return new DBCursor(this.getTaskCollection().aggregate(andlist));
	}

	@Override
	public Document updateTask(String id, Document doc)
	{
		return this.getTaskCollection().findOneAndUpdate(new Document("_id",id), doc);
	}

	@Override
	public Document updateRelationship(Document document, Document setUpdate, Document options)
	{
		return this.getRelCollection().findOneAndUpdate(document, setUpdate, options);
	}

	@Override
	public <TResult> Iterable<TResult> distinctRelationship(String fieldName, Class<TResult> resultClass)
	{
		return this.getRelCollection().distinct(fieldName, resultClass);
	}
	
	@Override
	public void deleteTasks(Document document)
	{
		this.getTaskCollection().deleteMany(document);
	}

	@Override
	public void deleteRelationships(Document document)
	{
		this.getRelCollection().deleteMany(document);
		
	}

	@Override
	public Database getDatabase()
	{
		return this.owningDB;
	}

}
