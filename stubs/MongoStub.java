// Stand-in for the MongoDB server: an in-memory mongo-java-server (memory backend)
// that the gateway reaches through the MongoDB driver as if it were a real server.
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStub {

    /** Starts an empty in-memory server on 127.0.0.1:port; call shutdownNow() to stop it. */
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    /** Usage: MongoStub [port], port defaults to 27017; runs until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoStub listening on " + server.getLocalAddress());
        Thread.currentThread().join();
    }
}
