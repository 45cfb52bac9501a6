// Stand-in for the MCStats statistics client: its server can't be reached, so it sends nothing.
package com.dravobex.stopthatlag;

import org.bukkit.plugin.java.JavaPlugin;

public class MetricsLite {
    public MetricsLite(JavaPlugin plugin) {
    }

    public void start() {
    }
}
