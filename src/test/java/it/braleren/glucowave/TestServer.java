package it.braleren.glucowave;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import syncserver.SyncServer;

/**
 * The sync server stand-in, started once on a free port of 127.0.0.1; the app is pointed at it
 * before NetworkUtilities is first loaded.
 */
final class TestServer {
    private static SyncServer server = start(0);

    private TestServer() {
    }

    private static SyncServer start(int port) {
        try {
            SyncServer s = new SyncServer(port);
            s.start();
            System.setProperty("glucowave.base_url", s.baseUrl());
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static SyncServer get() {
        return server;
    }

    /** Runs {@code action} while the server is down, then starts an empty one on the same port. */
    static void whileDown(Runnable action) {
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        server.stop();
        action.run();
        server = start(port);
    }

    /** Runs the main looper until {@code done}, for work that comes back from another thread. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Screens.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
