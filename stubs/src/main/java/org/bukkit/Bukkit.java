// Bukkit API stand-in.
package org.bukkit;

public final class Bukkit {
    private static Server server;

    /**
     * Unlike Bukkit, which refuses a second server, this stub replaces it.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static int broadcastMessage(String message) {
        return server.broadcastMessage(message);
    }
}
