package me.v0id;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the plugin on the stand-in server in a fresh data folder before each test and stops it after.
 */
public abstract class PluginTest {

    /**
     * JUnit gives every test a new empty folder, so the defaults are copied fresh each time.
     */
    @TempDir
    protected File dataFolder;
    protected StandInServer server;
    protected V0idChat plugin;

    @BeforeEach
    void startServer() throws Exception {
        // Files written here exist before the plugin enables and reads its data folder.
        beforeStart();
        server = StandInServer.start(dataFolder);
        plugin = (V0idChat) server.plugin();
    }

    @AfterEach
    void stopServer() {
        // Start may have thrown, leaving no server to stop.
        if (server != null) server.stop();
    }

    /** Runs before the server starts, for tests that put their own files in the data folder. */
    protected void beforeStart() throws Exception {
    }

    /** Lets the join work finish and forgets what the players received so far. */
    protected void ready(StandInPlayer... players) {
        server.settle();
        for (StandInPlayer player : players) player.clearReceived();
    }

    /**
     * The data folder is kept, so files and stored data carry over; the plugin field must be read
     * again because a new instance runs.
     */
    protected void restart() {
        server.stop();
        server = StandInServer.start(dataFolder);
        plugin = (V0idChat) server.plugin();
    }
}
