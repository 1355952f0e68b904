package com.lanvatec.milelin.ichat;

import com.jalbetec.AMSServer;
import net.syrodex.sdk.GameServer;

/**
 * The start console's stand-in servers, on free ports: the mini game's (syrodex.central.url,
 * syrodex.event.url) and the streaming SDK's (ams.server, its requests printed as they come). A
 * property given on the command line keeps its value.
 */
final class ConsoleServers {
    private ConsoleServers() {}

    static void start() throws Exception {
        // The game server first: its HTTP server settings hold for every server made after it.
        if (System.getProperty("syrodex.central.url") == null || System.getProperty("syrodex.event.url") == null) {
            GameServer game = new GameServer(0, "demo", "7", false).start();
            setIfAbsent("syrodex.central.url", game.url() + "/central");
            setIfAbsent("syrodex.event.url", game.url() + "/api/event");
        }
        if (System.getProperty("ams.server") == null) {
            AMSServer ams = new AMSServer();
            ams.echo = true;
            ams.use();
        }
    }

    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    /** What `serve` prints for them. */
    static String describe() {
        return "ams.server: " + System.getProperty("ams.server") + "  syrodex.central.url: " + System.getProperty("syrodex.central.url")
                + "  syrodex.event.url: " + System.getProperty("syrodex.event.url");
    }
}
