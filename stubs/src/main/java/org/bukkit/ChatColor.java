// Bukkit API stand-in.
package org.bukkit;

public enum ChatColor {
    DARK_AQUA('3'), GREEN('a'), WHITE('f'), YELLOW('e'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public String toString() {
        return "\u00a7" + code;
    }
}
