// Bukkit API stand-in.
package org.bukkit;

public class Location {
    private final World world;
    private final int x;
    private final int z;

    /**
     * Unlike Bukkit, this drops y and truncates x and z toward zero instead of flooring them.
     */
    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = (int) x;
        this.z = (int) z;
    }

    public World getWorld() {
        return world;
    }

    public int getBlockX() {
        return x;
    }

    public int getBlockZ() {
        return z;
    }

    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }
}
