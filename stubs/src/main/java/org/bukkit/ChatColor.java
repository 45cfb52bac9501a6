// Bukkit API stand-in.
package org.bukkit;

public enum ChatColor {
    /**
     * Only these five colours exist, unlike Bukkit's full ChatColor set.
     */
    DARK_AQUA, GREEN, WHITE, YELLOW, RED;

    public String toString() {
        return "\u00a7" + "3afec".charAt(ordinal());
    }
}
