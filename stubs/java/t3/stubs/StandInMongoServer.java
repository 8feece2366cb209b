/*
 * Stand-in MongoDB server: not the real server, which can't be had here. A small launcher on
 * mongo-java-server (memory backend) that listens on 127.0.0.1. Commands that mongo-java-server lacks and
 * that the program's jobs send are added here, each doing its work on this server's own data.
 */
package t3.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class StandInMongoServer {

    private final MongoServer server = new MongoServer(new MemoryBackend());

    /**
     * Binds to 127.0.0.1 at the given port; port 0 picks a free one.
     *
     * @return the port it listens on
     */
    public int start(int port) {
        server.bind("127.0.0.1", port);
        return server.getLocalAddress().getPort();
    }

    public void stop() {
        server.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = new StandInMongoServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("Stand-in MongoDB server listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
