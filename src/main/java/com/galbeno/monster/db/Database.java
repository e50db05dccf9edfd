package com.galbeno.monster.db;

import com.galbeno.identiza.metadata.IdentizaSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.commons.io.FileUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;

public class Database implements Serializable {
    private String dataPath;
    private transient DB data;
    private Map<String, Document> collections;
    private Map<String, ICollection> openCollections = new HashMap();
    private String name;
    private boolean ro = false;
    private boolean explain = false;
    private List<String> replicaSet;
    private int nodeNum;
    private boolean remoteView = false;
    private Invocable invocable;

    Database(String name, boolean allowRO, String[] replicaSet, int node){

        this.replicaSet = new ArrayList();
        if (replicaSet != null) {
          for (String rp : replicaSet) {
            this.replicaSet.add(rp);
          }
        }
        this.nodeNum = node;

        dataPath = IdentizaSettings.getApplicationRootPath("db");
        File fpath = new File(dataPath);
        if (!fpath.exists()){
            fpath.mkdirs();
        }
        this.name = name;
        this.ro = allowRO;

        DB db = getData(ro);
        if (db != null) {
            try {
                collections = (Map) db.hashMap("Collections").createOrOpen();
            } catch (Exception e) {
                throw new NoDatabaseException("Read Only databases must exist before connected to");
            }

        } else if (ro) {
            throw new NoDatabaseException("Read Only databases must exist before connected to");
        }
        setupJS();

    }

    private void setupJS() {
        File jsPath = new File(dataPath + File.separator + name + ".js");
        if (jsPath.exists()) {
            try {
                ScriptEngine engine = new ScriptEngineManager().getEngineByName("JavaScript");
                try (BufferedReader js = Files.newBufferedReader(Paths.get(jsPath.getAbsolutePath()), StandardCharsets.UTF_8)) {
                    engine.eval(js);
                }
                invocable = (Invocable) engine;
                try {
                  invocable.invokeFunction("init", this);
                } catch (NoSuchMethodException e) {
                  System.out.println("Warning: No init function defined in " + jsPath.getAbsolutePath());
                }

            } catch (Exception e) {
                System.out.println("Scripting engine failed to start..." + jsPath.getAbsolutePath());
                System.out.println(e.toString());
            }
        }
    }

    private DB getData() {
        return getData(false);
    }

    private DB getData(boolean allowRO) {
        if (data == null) {
            DBMaker.Maker maker =
                    DBMaker
                        .fileDB(dataPath + File.separator + name)
                        .fileMmapEnable()
                        .checksumHeaderBypass()
                        .closeOnJvmShutdown();
            try {
                if (allowRO) maker = maker.readOnly();
                data = maker.make();
            } catch (Exception e) {
                Logger.getAnonymousLogger().severe("Database can not be found: " + e.toString());
            }
        }
        return data;
    }

    public java.util.Collection getTempStore(String name) {
        return getData().hashSet(name).createOrOpen();
    }
    /**
     * Return an existing collection of relationships or create one
     *
     * @param name - name of collection
     * @return - collection
     * @throws com.galbeno.monster.db.NoDatabaseException
     */
    public ICollection getRelCollection(String name) throws NoDatabaseException {
        ICollection relCollection = null;
        name = cleanName(name);
        if (!collections.containsKey(name)) {
            Document collDoc;
            collDoc = new Document("Name", name).append("DBPath", dataPath)
                    .append("Path", File.separator + this.name + "_Collections" + File.separator)
                    .append("Internal", true)
                    .append("ReplicaSet", replicaSet);
            relCollection = createCollection(collDoc);
            if (relCollection != null) {
              relCollection.createIndex(new Document("fromCol", 1));
              relCollection.createIndex(new Document("toCol", 1));
            }
        } else {
            relCollection = getCollection(name);
        }
        return relCollection;
    }

    /**
     * Return an existing collection of tasks or create one
     *
     * @param name - name of collection
     * @return - collection
     * @throws com.galbeno.monster.db.NoDatabaseException
     */
    public ICollection getTaskCollection(String name) throws NoDatabaseException {
        name = cleanName(name);
        ICollection taskCollection = null;
        if (!collections.containsKey(name)) {
            Document collDoc;
            collDoc = new Document("Name", name).append("DBPath", dataPath)
                    .append("Path", File.separator + this.name + "_Collections" + File.separator)
                    .append("Internal", true)
                    .append("ReplicaSet", replicaSet);
            taskCollection = createCollection(collDoc);
            if (taskCollection != null) {
              taskCollection.createIndex(new Document("Table", 1));
              taskCollection.createIndex(new Document("TaskID", 1), new Document("unique", true));
            }
        } else {
            taskCollection = getCollection(name);
        }
        return taskCollection;
    }

    /**
     * Return an existing collection or create one as a Non-Fuzzy collection
     *
     * @param name - name of collection
     * @return - collection
     * @throws com.galbeno.monster.db.NoDatabaseException
     */
    public ICollection getCollection(String name) throws NoDatabaseException {
        try {
          name = cleanName(name);
          ICollection collObject = openCollections.get(name);
          if (collObject == null) {
              Document collDoc = collections.get(name);
              if (collDoc == null) {
                  collObject = createCollection(name);
              } else {
                  collObject = new Collection(this, collDoc);
                  openCollections.put(name, collObject);
              }
          }
          if (collObject == null) return null;
          return collObject;
        } catch (Exception e) {
          e.printStackTrace();
        }
        throw new NoDatabaseException("Database connection is invalid");
    }

    /**
     * Create a new collection as a Non-Fuzzy collection
     *
     * @param name - name of collection
     * @return - collection
     * @throws com.galbeno.monster.db.NoDatabaseException
     */
    public ICollection createCollection(String name) throws NoDatabaseException {
        name = cleanName(name);
        if (collections.containsKey(name)) {
            return getCollection(name);
        }
        Document collDoc = new Document("Name", name).append("DBPath", dataPath)
                .append("Path",
                        File.separator + this.name + "_Collections" + File.separator)
                .append("ReplicaSet", replicaSet);
        ICollection c = null;
        if (!openCollections.containsKey(name)) {
            c = new Collection(this, collDoc);
        } else {
            c = openCollections.get(name);
        }
        if (!ro) {
            collections.put(name, collDoc);
            openCollections.put(name, c);
            return c;
        }
        throw new NoDatabaseException("Read only Databases cannot be used to create a collection");
    }

    /**
     * Create a new collection as a Non-Fuzzy collection with predetermined Document key ranges
     *
     * @param name - name of collection
     * @param ranges - list of start values of document key for storage
     * @return - collection
     * @throws com.galbeno.monster.db.NoDatabaseException
     */
    public ICollection createCollection(String name, Document ranges) throws NoDatabaseException {
        name = cleanName(name);
        if (collections.containsKey(name)) {
            return getCollection(name);
        }
        Document collDoc = new Document("Name", name).append("DBPath", dataPath)
                .append("Path",
                        File.separator + this.name + "_Collections" + File.separator)
                .append("ReplicaSet", replicaSet);
        if (ranges != null) {
            collDoc.append("Ranges", ranges);
        }
        ICollection c = null;
        if (!openCollections.containsKey(name)) {
            c = new Collection(this, collDoc);
        } else {
            c = openCollections.get(name);
        }
        if (!ro) {
            collections.put(name, collDoc);
            openCollections.put(name, c);
            return c;
        }
        throw new NoDatabaseException("Read only Databases cannot be used to create a collection");
    }

    private String cleanName(String name) {
      return  name.replaceAll("\\\"|\\\\|\\\'", "");
    }
    /**
     * Create a new collection as a Non-Fuzzy collection with predetermined hash key
     *
     * @param name - name of collection
     * @param hashKey - string key to use for hashing document into storage
     * @return - collection
     * @throws com.galbeno.monster.db.NoDatabaseException
     */
    public ICollection createCollection(String name, String hashKey) throws NoDatabaseException {
        name = cleanName(name);
        if (collections.containsKey(name)) {
            return getCollection(name);
        }
        Document collDoc = new Document("Name", name).append("DBPath", dataPath)
                .append("Path",
                        File.separator + this.name + "_Collections" + File.separator)
                .append("ReplicaSet", replicaSet);
        if (hashKey != null) {
            collDoc.append("HashKey", hashKey);
        }
        ICollection c = null;
        if (!openCollections.containsKey(name)) {
            c = new Collection(this, collDoc);
        } else {
            c = openCollections.get(name);
        }
        if (!ro) {
            collections.put(name, collDoc);
            openCollections.put(name, c);
            return c;
        }
        throw new NoDatabaseException("Read only Databases cannot be used to create a collection");
    }

    /**
     * Create a new collection that is based on a known collection definition
     *
     * @param collDoc - New collection definition
     * @return - collection
     * @throws com.galbeno.monster.db.NoDatabaseException
     */
    public ICollection createCollection(Document collDoc) throws NoDatabaseException {
        String name = cleanName(collDoc.getString("Name"));
        if (collections.containsKey(name)) {
            return getCollection(name);
        }
        ICollection c = null;
        boolean internal = collDoc.getBoolean("Internal", false);
        System.out.println("Opening Collection: " + name);
        if (!openCollections.containsKey(name)) {
            c = new Collection(this, collDoc);
        } else {
            c = openCollections.get(name);
        }
        if (!ro && !internal) {
            collections.put(name, collDoc);
        } else if (ro) {
            throw new NoDatabaseException("Read only Databases cannot be used to create a collection");
        }
        openCollections.put(name, c);
        return c;
    }

    /**
     * Create a new collection as a Fuzzy collection with no predetermined index
     * information
     *
     * @param name - collection shortname
     * @return - collection object
     */
    public ICollection createFuzzyCollection(String name) {
        return createFuzzyCollection(name, new Document(), null, null);
    }

    /**
     * Create a new collection as a Fuzzy collection with a set of predetermined
     * index information (but not data)
     *
     * @param name - collection shortname
     * @param definition - Document which indicates index and keywords
     * @return - collection object
     */
    public ICollection createFuzzyCollection(String name, Document definition) {
        return createFuzzyCollection(name, definition, null, null);
    }

    /**
     * Create a new collection as a Fuzzy collection with a set of predetermined
     * index information (but not data)
     *
     * @param name - collection shortname
     * @param definitionFile - Document which indicates index and keywords stored within a file
     * @return - collection object
     */
    public ICollection createFuzzyCollection(String name, String definitionFile) {
        Document definition = Document.fromFile(definitionFile);
        if (definition != null) {
            return createFuzzyCollection(name, definition, null, null);
        } else {
            return null;
        }
    }

    /**
     * Create a new collection as a Fuzzy collection with a set of predetermined
     * index information (but not data)
     *
     * @param name - collection shortname
     * @param definitionFile - Document which indicates index and keywords stored within a file
     * @param ranges - list of start values of document key for storage
     * @return - collection object
     */
    public ICollection createFuzzyCollection(String name, String definitionFile, Document ranges) {
        Document definition = Document.fromFile(definitionFile);
        if (definition != null) {
            return createFuzzyCollection(name, definition, ranges, null);
        } else {
            return null;
        }
    }

    /**
     * Create a new collection as a Fuzzy collection with a set of predetermined
     * index information (but not data)
     *
     * @param name - collection shortname
     * @param definitionFile - Document which indicates index and keywords stored within a file
     * @param hashKey - string key to use for hashing document into storage
     * @return - collection object
     */
    public ICollection createFuzzyCollection(String name, String definitionFile, String hashKey) {
        Document definition = Document.fromFile(definitionFile);
        if (definition != null) {
            return createFuzzyCollection(name, definition, null, hashKey);
        } else {
            return null;
        }
    }

    /**
     * Create a new collection as a Fuzzy collection with a set of predetermined
     * index information (but not data)
     *
     * @param name - collection shortname
     * @param definition - Document which indicates index and keywords
     * @param ranges - list of start values of document key for storage
     * @param hashKey - string key to use for hashing document into storage
     * @return - collection object
     */
    public ICollection createFuzzyCollection(String name, Document definition, Document ranges, String hashKey) {
        name = cleanName(name);
        Document collDoc = new Document("Name", name).append("DBPath", dataPath)
                .append("Path",
                        File.separator + this.name + "_Collections" + File.separator)
                .append("Definition", definition)
                .append("ReplicaSet", replicaSet);
        if (ranges != null) {
            collDoc.append("Ranges", ranges);
        }
        if (hashKey != null) {
            collDoc.append("HashKey", hashKey);
        }

        ICollection c = null;
        if (!openCollections.containsKey(name)) {
            c = new Collection(this, collDoc);
        } else {
            c = openCollections.get(name);
        }
        c.setExplaining(isExplain());
        if (!ro) {
            collections.put(name, collDoc);
        }
        openCollections.put(name, c);
        return c;
    }

    /**
     * Destroy a collection
     *
     * @param name - name of collection to destroy
     */
    public void dropCollection(String name) {
        if (!ro) {
            System.out.println("Dropping collection:" + name);
                if (remoteView ) {
                for (String client : replicaSet) {
                    System.out.println("Opening remote DB connection to " + client + ", because "
                            + " remoteView=" + remoteView);
                    MonsterClient remoteClient = new MonsterClient(client);
                    remoteClient.setRemoteView(false);
                    remoteClient.useDatabase(this.name);
                    remoteClient.useCollection(name);
                    remoteClient.dropCollection();
                    try { remoteClient.disconnect(); } catch (Exception e) { e.printStackTrace(); }
                }
            }
            ICollection c = openCollections.get(name);
            if (c != null) {
                try {
                    c.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                openCollections.remove(name);
            }
            Document collDoc = collections.get(name);
            if (collDoc != null) {
                collections.remove(name);
                CollectionLocal.drop(collDoc);
            }
        }
    }

    /**
     * Terminate and close connection to database and all datafiles relating to
     * it
     */
    public void close() throws Exception {
        for (String c : openCollections.keySet()) {
            openCollections.get(c).disconnect();
        }
        openCollections.clear();
        getData().close();
    }

    /**
     * Store collection within mapdb. - used internally
     *
     * @param collectionName - collection name
     * @param collection - collection object
     */
    public synchronized void storeCollection(String collectionName, ICollection collection) {
        collections.put(collectionName, collection.getDefinition());
        openCollections.put(collectionName, collection);
    }

    /**
     * List all collections
     *
     * @return - list for collections
     */
    public BasicDBList listCollectionNames() {
        BasicDBList list = new BasicDBList();
        for (String collName : collections.keySet()) {
            if (!collections.get(collName).getBoolean("Internal", false)) {
                list.add(new Document("Name", collName).append("isFuzzy", collections.get(collName).containsKey("Definition")));
            }
        }
        return list;
    }

    /**
     * Determine if Database can be written to
     *
     * @return - true is Database is Read-Only
     */
    public boolean isReadOnly() {
        return ro;
    }

    public void drop() {
        try {
            File dir = new File(dataPath + File.separator + name + "_Collections");
            File master = new File(dataPath + File.separator + name);
            data.close();
            if (dir.exists()) {
                FileUtils.forceDelete(dir);
            }
            if (master.exists()) {
                FileUtils.forceDelete(master);
            }
            System.out.println("Database dropped: " + name);
        } catch (Exception e) {
        }
    }

    public boolean isExplain() {
        return explain;
    }

    public void setExplain(boolean explain) {
        this.explain = explain;
    }

    public DBCursor executeCommand(String command, User user, Session session) {
        return Container.executeCommand(this, command, user, session);
    }

    public String getName() {
        return name;
    }

    public String getDataPath() {
        return dataPath;
    }

    public List<String> getReplicaSet() {
        return replicaSet;
    }

    public int getNodeNum() {
        return nodeNum;
    }

    public Document describeCollection(String name) {
        return collections.get(name);
    }


    public void setRemoteView(boolean remoteView) {
        this.remoteView = remoteView;
    }

    public void setScriptCode(String code) {
        if (remoteView) {
            for (String client : replicaSet) {
                System.out.println("Opening remote DB connection to " + client + ", because "
                        + " remoteView=" + remoteView);
                MonsterClient remoteClient = new MonsterClient(client);
                remoteClient.setRemoteView(false);
                remoteClient.useDatabase(this.name);
                remoteClient.setScriptCode(code);
                try { remoteClient.disconnect(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
        try {
          File jsPath = new File(dataPath + File.separator + name + ".js");
          PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(jsPath), StandardCharsets.UTF_8));
          pw.print(code);
          pw.flush();
          pw.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
        setupJS();   // reload
    }

    public void setScriptPath(String path) {
        StringBuilder code = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
          String ln = "";
          while ((ln = br.readLine()) != null) {
            code.append(ln).append('\n');
          }
        } catch (Exception e) {
           e.printStackTrace();
           return;
        }
        setScriptCode(code.toString());
    }

    public Invocable getInvoker() {
      return invocable;
    }
}
