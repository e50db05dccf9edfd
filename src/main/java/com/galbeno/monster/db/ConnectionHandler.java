/*
 * Serves the Thrift Connection interface: a client calls connect to get a random session id, then
 * passes that id to command, cursorNext, closeCursor and closeConnection. Sessions live in a
 * concurrent map shared by the server threads and a background thread started in the constructor.
 * Every 10 seconds that thread disconnects and removes sessions untouched for over 60 seconds that
 * have no active cursor. command sends a JSON command to the Container, a Database or a
 * collection, depending on which names are null, and returns an id that cursorNext reads in JSON
 * batches. Jars in the libs directory under dbPath are gathered into a class loader at startup and
 * after each installLib.
 */
package com.galbeno.monster.db;

import com.galbeno.monster.thrift.Connection;
import com.galbeno.monster.thrift.InvalidOperation;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.thrift.TException;
import org.apache.thrift.server.TThreadPoolServer;

/**
 *
 * This class is responsible for handling Connections between Remote view and
 * Container view of the database engine. It relays command to a transient
 * Container to Database to Collection stack and responds to client requests.
 * 
 *
 */
public class ConnectionHandler implements Connection.Iface {

    /**
     * Keyed by session id; concurrent because the expiry thread walks and removes entries while
     * server threads add and look them up.
     */
    private Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private Container container;
    private Thread ticker;
    private Users users;
    private TThreadPoolServer server;
    private String dbPath;
    private String[] replicaSet;
    /**
     * Role documents from the auth file, or empty when none was loaded; connect hands them to each
     * authenticated user to pick that user's roles.
     */
    private Map<String, Document> roles;
    private int nodeNum;
    /**
     * Replaced with a new loader on every loadLibs call.
     */
    private ClassLoader classLoader;

    public ConnectionHandler(String authFile, String dbPath, String[] replicaSet, int nodeNum) {
        // A null result means no auth file, which switches connect to anonymous and guest logins.
        this.users = Users.build(authFile);
        if (this.users != null) {
            roles = this.users.getRoles();
        } else {
            roles = new HashMap<>();
        }
        // Set before loadLibs runs at the end of the constructor, which reads dbPath to find the
        // libs directory.
        setDbPath(dbPath);
        this.replicaSet = replicaSet;
        // Normalised to an empty array so the Container and anything looping over replicas never
        // receives null.
        if (this.replicaSet == null) {
            this.replicaSet = new String[0];
        }
        this.container = new Container(dbPath, this.replicaSet, nodeNum);
        this.nodeNum = nodeNum;

        // expires idle sessions that have no active cursors
        ticker = new Thread(new Runnable() {

            public void run() {
                // size() is never -1, so this loop runs for the life of the process.
                while (sessions.size() != -1) {
                    try {
                        ArrayList<Long> removeit = new ArrayList<>();
                        for (Long cur : sessions.keySet()) {
                            // A lastTouch of -1 exempts a session from expiry. Example: a session
                            // last touched at t=0 becomes eligible after t=60000 ms and goes on
                            // the next 10-second tick, so between about 60 and 70 seconds.
                            if (sessions.get(cur).lastTouch != -1 && sessions.get(cur).lastTouch + 60000 < System.currentTimeMillis()) {
                                boolean anyActive = false;
                                for (AtomicBoolean ab : sessions.get(cur).cursorActive.values()) {
                                    if (ab.get()) {
                                        anyActive = true;
                                        break;
                                    }
                                }
                                // A session with any cursor still active is kept until a later
                                // tick finds all its cursors idle.
                                if (!anyActive) {
                                    sessions.get(cur).disconnect();
                                    removeit.add(cur);
                                }
                            }
                        }
                        // Ids are collected during the scan and removed afterwards, so the pool
                        // size is printed once per tick that removed something.
                        if (removeit.size() > 0) {
                            for (long cur : removeit) {
                                sessions.remove(cur);
                            }
                            System.out.println("Session pool is now " + sessions.size());
                        }
                        Thread.sleep(10000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                System.out.println("Connection handler terminated");
            }
        });

        ticker.start();
        System.out.println("Server " + nodeNum + " is UP!");

        if (replicaSet != null) {
            System.out.println("Replicas are " + Arrays.toString(replicaSet));
        }
        
        // Runs after the expiry thread has started; a failure here escapes the constructor as a
        // RuntimeException.
        loadLibs();

    }

    public long command(long connection, String database, String collection, String command, boolean remoteView) throws TException {

        // Returned only for a null command; this id is never registered with the session.
        long cursorID = UUID.randomUUID().getLeastSignificantBits();
        try {

            if (sessions.containsKey(connection)) {
                Session session = sessions.get(connection);
                // The view flag is set on the session on every call, before dispatch.
                session.isRemote(remoteView);
                if (command != null) {
                    if (database != null) {
                        if (collection != null) {
                            ICollection coll = container.getDatabase(database).getCollection(collection);

                            // remote view calls go to the local collection, other calls to its parent
                            if (remoteView && coll instanceof Collection) {
                                coll = ((Collection) coll).getLocalCollection();
                            } else if (!remoteView && coll instanceof CollectionLocal) {
                                coll = ((CollectionLocal) coll).getParent();
                            }
                            // After the swap, a remote call must land on a CollectionLocal and a
                            // global call on a Collection; any other ICollection type is rejected.
                            if (remoteView && !(coll instanceof CollectionLocal)) {
                                throw new Exception("Recursive Call from Remote View to Collection (Global)");
                            } else if (!remoteView && !(coll instanceof Collection)) {
                                throw new Exception("Illegal Local Collection Call");
                            }
                            return session.execute(coll, command);
                        } else {
                            // With a database but no collection, the command runs against the
                            // Database itself.
                            Database db = container.getDatabase(database);
                            return session.execute(db, command);
                        }
                    } else {
                        // Only this exact JSON text, compared without regard to case, triggers
                        // shutdown; any other spelling, for example with spaces, goes to the
                        // container as a normal command.
                        if (command.equalsIgnoreCase("{\"MethodName\":\"shutdown\"}")) {
                            if (!session.allows("shutdown")) {
                                // A refusal comes back as a cursor holding an Error document, not
                                // as an exception.
                                return session.addCursor(new DBCursor(new Document("Error", "Not allowed to shut down")), command);
                            }
                            // All open databases are closed before the process exits.
                            container.shutdown();
                            System.exit(0);
                            return cursorID;
                        } else {
                            return session.execute(container, command);
                        }
                    }
                } else {
                    return cursorID;
                }

            } else {
                InvalidOperation io = new InvalidOperation();
                io.why = "Session Invalid";
                throw io;
            }

        } catch (Exception e) {
            Logger.getGlobal().severe(e.toString());
            e.printStackTrace();
            // An InvalidOperation such as Session Invalid is rethrown unchanged; any other
            // Exception is wrapped with its toString as the reason.
            if (e instanceof InvalidOperation) {
                throw (InvalidOperation) e;
            }
            InvalidOperation io = new InvalidOperation();
            io.why = e.toString();
            throw io;
        }
    }

    /**
     * Returns -1 when the connection id has no session, otherwise the id the session assigns to
     * the cursor.
     */
    public long addCursor(long connectionID, DBCursor cursor, String command) {
        Session session = sessions.get(connectionID);
        if (session != null) {
            return session.addCursor(cursor, command);
        } else {
            return -1;
        }
    }

    public long connect(String username, String password) throws TException {
        User user = null;
        // Three ways in: no auth file and a null username; no auth file and guest/guest in any
        // case; or an auth file whose ok check returns a user. Short-circuiting keeps
        // username.equalsIgnoreCase from running on a null username, because the first clause has
        // already taken that case.
        if ((users == null && username == null) || (users == null && username.equalsIgnoreCase("guest") && "guest".equalsIgnoreCase(password)) || (users != null && (user = users.ok(username, password)) != null)) {
            // The session id is the low 64 bits of a random UUID.
            long sessionid = UUID.randomUUID().getLeastSignificantBits();

            List<Document> uroles = new ArrayList<>();
            // Anonymous and guest sessions get an empty role list.
            if (user != null) {
                uroles = user.pullRoles(roles);
            }

            Session session = new Session(sessionid, user, uroles);
            sessions.put(sessionid, session);
            System.out.println("Session pool is now " + sessions.size());
            return sessionid;
        } else {
            if (users != null) {
                System.out.println("AuthFile is " + users.toString());
            }
            System.out.println("Failed to authenticate user " + username);
            // -1 tells the client that authentication failed.
            return -1;
        }
    }

    @Override
    public ByteBuffer cursorNext(long connection, long cursor, int count) throws TException {
        // Counts documents written; if it stays zero, an empty buffer is returned instead of [].
        int counter = 0;
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("[");
            Session sess = sessions.get(connection);
            if (sess != null) {
                DBCursor dbcursor = sess.getCursor(cursor);
                if (dbcursor != null && dbcursor.isStream() == false) {
                    // A count of -1 reads everything left. Example: with 3 documents and count 2,
                    // the first call returns [a,b] and keeps the cursor, and the second returns
                    // [c] and removes it.
                    while (dbcursor.hasNext() && (count == -1 || counter < count)) {
                        Document doc = dbcursor.next();
                        if (counter > 0) {
                            sb.append(",");
                        }
                        sb.append(doc.toJson());
                        counter++;
                    }
                    if (!dbcursor.hasNext()) {
                        sessions.get(connection).removeCursor(cursor);
                    }
                } else if (dbcursor != null && dbcursor.isStream() == true) {
                    // A stream cursor gives one document per call; a null read-ahead ends the
                    // stream and removes the cursor.
                    Document readAhead = dbcursor.streamGet();
                    if (readAhead != null) {
                        sb.append(readAhead.toJson());
                        counter++;
                    } else {
                        sessions.get(connection).removeCursor(cursor);
                    }
                }
            } else {
                InvalidOperation io = new InvalidOperation();
                io.why = "Session Invalid";
                throw io;
            }
        } catch (StopIterationException e) {
        } catch (Exception e) {
            InvalidOperation io = new InvalidOperation();
            io.why = e.toString();
            throw io;
        }
        // Also reached when a StopIterationException ends iteration early, in which case the
        // documents gathered so far are still returned.
        sb.append("]");

        if (counter != 0) {
            // Encoded with the platform default charset.
            return ByteBuffer.wrap(sb.toString().getBytes());
        } else {
            return ByteBuffer.allocate(0);
        }
    }

    public void closeCursor(long connection, long cursor) throws TException {
        Session session = sessions.get(connection);
        if (session != null) {
            session.removeCursor(cursor);
        }
    }

    public void closeConnection(long connection) throws TException {
        Session session = sessions.get(connection);
        if (session != null) {
            session.disconnect();
        }
        // The remove runs even when no session was found, so closing an unknown id only costs a
        // lookup.
        sessions.remove(connection);
    }

    public void setServer(TThreadPoolServer server) {
        this.server = server;
    }

    /**
     *
     * @return path of database directory
     */
    public String getDbPath() {
        return dbPath;
    }

    public void setDbPath(String dbPath) {
        this.dbPath = dbPath;
    }

    public int getNodeNum() {
        return nodeNum;
    }
    
    public void installLib(File file) {
        try {
            // The jar is copied into the libs directory under dbPath and the loader is rebuilt so
            // its classes can be loaded; failures are only printed.
            File lib = new File(dbPath + File.separator +"libs" + File.separator + file.getName());
            FileUtils.copyFile(file, lib);
            loadLibs();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
     
    public void loadLibs() {
        try {
            File libs = new File(dbPath + File.separator +"libs"+  File.separator);
            // listFiles returns null when the directory is missing or unreadable, and the context
            // class loader is then used unchanged.
            File[] flibs = libs.listFiles();

            if (flibs != null) {

                // Every entry in libs, whatever its extension, becomes a URL on the new loader,
                // whose parent is the current thread's context loader.
                URL[] ulibs = new URL[flibs.length];

                for (int i = 0; i < flibs.length; i++) {
                    ulibs[i] = flibs[i].toURL();
                }

                classLoader = URLClassLoader.newInstance(ulibs, Thread.currentThread().getContextClassLoader());
            }
            else{
                classLoader=Thread.currentThread().getContextClassLoader();
            }
        } catch (Exception ex) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new RuntimeException("Cannot load libraries from custom jar files. Reason: "+ex.getMessage());

        }

    }

}
