// Bukkit API stand-in.
package org.bukkit;

import java.util.List;

public interface Server {
    List<World> getWorlds();

    int broadcastMessage(String message);

    org.bukkit.scheduler.BukkitScheduler getScheduler();
}
