/*
 * Parses the command-line options into the fields, builds one ConnectionHandler from them and
 * serves it on a thread-pooled Thrift socket server until that server stops. The node number and
 * the handler are also kept in static fields. Code elsewhere in the same process, such as a client
 * handing a stream to another node, reaches this node's handler through getNodeNum and getHandler.
 */
package com.galbeno.monster.db;

import com.galbeno.monster.thrift.Connection;

import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

import picocli.CommandLine;

/**
 * Starts a server node: serves a ConnectionHandler over Thrift's binary protocol.
 */
public class DBServer implements Runnable {

    @CommandLine.Option(names = {"-p", "--port"}, required = false, description = "Port to listen on (default 27018)")
    private int port = 27018;

    @CommandLine.Option(names = {"-d", "--dbPath"}, required = false, description = "Data directory")
    private String dbPath = "data";

    @CommandLine.Option(names = {"-n", "--node"}, required = false, description = "This node's number in the replica set")
    private int nodeNum = 0;

    /**
     * Null when the option is not given; the comma split makes "-r a:1,b:2" two entries.
     */
    @CommandLine.Option(names = {"-r", "--replicas"}, required = false, split = ",", description = "The other nodes of the replica set, as host:port")
    private String[] replicas;

    @CommandLine.Option(names = {"-u", "--users"}, required = false, description = "Users file")
    private String usersFile;

    /**
     * Static copies set at the start of run; before run they hold 0 and null.
     */
    private static int node;
    private static ConnectionHandler handler;

    public static void main(String... args) {
        // picocli fills the option fields from args and then calls run; usage errors are reported
        // on System.err.
        CommandLine.run(new DBServer(), System.err, args);
    }

    public static int getNodeNum() {
        return node;
    }

    public static ConnectionHandler getHandler() {
        return handler;
    }

    @Override
    public void run() {
        try {
            node = nodeNum;
            handler = new ConnectionHandler(usersFile, dbPath, replicas, nodeNum);
            TThreadPoolServer server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(port))
                    .processor(new Connection.Processor<>(handler)));
            // The handler is given the server before serve(), which blocks this thread until the
            // server stops.
            handler.setServer(server);
            System.out.println("Listening on port " + port);
            server.serve();
        } catch (Exception e) {
            // Any failure, such as the port being taken, is printed and run returns without
            // serving.
            e.printStackTrace();
        }
    }
}
