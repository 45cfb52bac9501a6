/*
 * Removes chosen kinds of entities from the server's worlds, either on a repeating timer or when
 * the stopthatlag/stl command runs with no arguments. onEnable copies a default config if needed,
 * then reads settings into instance fields and into the static flags that isLagEntity checks.
 * startTimer schedules a warning broadcast and a cleanup that is handed to the server's main
 * thread. The command cleanup also counts removals per chunk and reports busy chunks. Reload runs
 * onDisable, waits for the scheduler to terminate, then runs onEnable again.
 */
package com.dravobex.stopthatlag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Explosive;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Golem;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Villager;
import org.bukkit.plugin.java.JavaPlugin;

public class StopThatLagMain extends JavaPlugin {
    /**
     * Count of removed entities per chunk from the latest command cleanup; it is replaced with a
     * new map on each call.
     */
    HashMap<Chunk, Integer> chunks;
    /**
     * Chunks whose removal count reached maxcount, each listed once; it is also rebuilt on each
     * command cleanup.
     */
    ArrayList<Chunk> overload;
    /**
     * Stays null until startTimer runs, which is only when automation is enabled.
     */
    ScheduledExecutorService ex;
    int maxcount = 100;

    String warning;

    /**
     * Seconds between runs of each scheduled task.
     */
    long time = 300;
    boolean prewarn = true;
    /**
     * Seconds by which the cleanup task lags the warning task.
     */
    long predelay = 10;

    /**
     * These flags are static so the static isLagEntity can read them; true means that category is
     * removed, and onEnable sets each one from its cleanup.entities key.
     */
    static boolean mobstameable;
    static boolean mobsneutral;
    static boolean mobsmonster;
    static boolean mobsvillager;
    static boolean explosives;
    static boolean fallingsand;
    static boolean items;
    static boolean xporb;
    static boolean projectile;
    static boolean vehicle;

    /**
     * Creates the plugin folder, copies the bundled resource of the same name when the file is
     * absent, then reloads the config. The File is returned whether or not the copy worked,
     * because copy errors are only logged.
     */
    public File loadFile(String fileName) {
        File BasicDirectory = new File("plugins/StopThatLag/");
        if (!BasicDirectory.exists()) {
            BasicDirectory.mkdir();
            getLogger().info("Plugin directory created!");
        }
        File config = new File("plugins/StopThatLag/" + fileName);
        if (!config.exists()) {
            // If the resource is not bundled, the stream is null, so the read below throws and the
            // catch handles it; try-with-resources closes whatever streams were opened.
            try (InputStream defaultFile = this.getClass().getClassLoader().getResourceAsStream(fileName);
                    OutputStream out = new FileOutputStream("plugins/StopThatLag/" + fileName)) {
                getLogger().info("Config not found, generating new \"" + fileName + "\"");
                // Copies the bundled default one byte at a time until the stream ends.
                int b;
                while ((b = defaultFile.read()) != -1) {
                    out.write(b);
                }
            } catch (Exception e) {
                getLogger().info("Something went wrong!: " + e.getMessage());
            }
        }
        reloadConfig();
        return config;
    }

    public void onEnable() {
        // The file must exist before the getConfig reads below, or they would see only the bundled
        // defaults.
        loadFile("config.yml");
        reloadConfig();
        try {
            MetricsLite metrics = new MetricsLite(this);
            metrics.start();
            getLogger().info("Metrics started!");
        } catch (Exception e) {
            getLogger().info("Failed to load Metrics");
        }
        // When automation is on, this interval must be positive, because scheduleAtFixedRate
        // rejects a period of zero or less.
        time = getConfig().getInt("automation.interval");
        maxcount = getConfig().getInt("cleanup.chunk-warning-threshold");
        prewarn = getConfig().getBoolean("automation.warning");
        predelay = getConfig().getInt("automation.delay-amount");


        // Silent takes precedence over a custom message; a null warning turns off both the
        // scheduled warning and the cleanup broadcast.
        if (getConfig().getBoolean("warning.silent")) {
            warning = null;
        } else if (getConfig().getBoolean("warning.custom-warning.enabled") == true) {
            warning = getConfig().getString("warning.custom-warning.message");
        } else {
            warning = "Cleaning up lag-causing entities!";
        }

        mobstameable = getConfig().getBoolean("cleanup.entities.mobs.tameable");
        mobsvillager = getConfig().getBoolean("cleanup.entities.mobs.villagers");
        mobsmonster = getConfig().getBoolean("cleanup.entities.mobs.monster");
        mobsneutral = getConfig().getBoolean("cleanup.entities.mobs.neutral");
        explosives = getConfig().getBoolean("cleanup.entities.explosives");
        fallingsand = getConfig().getBoolean("cleanup.entities.falling-sand");
        items = getConfig().getBoolean("cleanup.entities.items");
        xporb = getConfig().getBoolean("cleanup.entities.xp-orb");
        projectile = getConfig().getBoolean("cleanup.entities.projectiles");
        vehicle = getConfig().getBoolean("cleanup.entities.vehicle");

        if (getConfig().getBoolean("automation.automatic") == true) {
            startTimer();
        }
        getLogger().info("StopThatLag has been enabled.");

    }

    public void onDisable() {
        // The scheduler only exists when automation is enabled
        if (ex != null) {
            // Both calls are needed for a full stop: shutdown prevents new tasks from starting,
            // and shutdownNow interrupts any task already running.
            ex.shutdown();
            ex.shutdownNow();
        }
        getLogger().info("StopThatLag has been disabled.");
    }

    /**
     * Runs on the caller's thread and spins until the executor has fully terminated before
     * re-reading the config and restarting the timer.
     */
    public void onReload(CommandSender sender) {
        sender.sendMessage(ChatColor.DARK_AQUA + "[STL] " + ChatColor.GREEN + "Reloading, please wait.");
        onDisable();
        while (ex != null && !ex.isTerminated()) {
            // Just wait for the scheduler to end execution
        }
        onEnable();
        sender.sendMessage(ChatColor.DARK_AQUA + "[STL] " + ChatColor.GREEN + "Reload complete!");
    }

    /**
     * No arguments runs a cleanup and "reload" reloads. Non-player senders such as the console
     * skip the permission check, and returning false makes Bukkit show the command's usage.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if (commandLabel.equalsIgnoreCase("stopthatlag") || commandLabel.equalsIgnoreCase("stl")) {
            if (args.length < 1) {
                if (!(sender instanceof Player)) {
                    stopLag(sender);
                    return true;
                }
                if (sender.hasPermission("stopthatlag.clean")) {
                    stopLag(sender);
                    return true;
                } else {
                    return false;
                }
            }
            if (args[0].equalsIgnoreCase("reload")) {
                if (!(sender instanceof Player)) {
                    onReload(sender);
                    return true;
                }
                if (sender.hasPermission("stopthatlag.reload")) {
                    onReload(sender);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    public void startTimer() {
        // Two threads let the warning and cleanup tasks run independently of each other.
        ex = Executors.newScheduledThreadPool(2);
        TimeUnit unit = TimeUnit.SECONDS;
        if (prewarn && warning != null) {
            ex.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    // The substring drops the warning's last character, so a message ending in "!"
                    // reads as a sentence before " in approximately N seconds." is appended.
                    Bukkit.broadcastMessage(ChatColor.DARK_AQUA + "[STL] " + ChatColor.WHITE + warning.substring(0, Math.max(warning.length() - 1, 0)) + " in approximately " + predelay + " seconds.");
                }
            }, 0, time, unit);
        }
        // With time 300 and predelay 10, warnings go out at 0, 300 and 600 seconds and cleanups at
        // 10, 310 and 610. The executor thread only queues a sync task, so entity removal happens
        // on the server's main thread.
        ex.scheduleAtFixedRate(new Runnable() {
            public void run() {
                getServer().getScheduler().scheduleSyncDelayedTask(StopThatLagMain.this, new Runnable() {
                    public void run() {
                        stopLag();
                    }
                });
            }
        }, predelay, time, unit);
    }

    /**
     * The timed cleanup broadcasts the warning, then removes matching entities in every world
     * whose name is not in automation.excluded-worlds.
     */
    public void stopLag() {
        if (warning != null)
            Bukkit.broadcastMessage(ChatColor.DARK_AQUA + "[STL] " + ChatColor.WHITE + warning);
        for (World world : getServer().getWorlds()) {
            if (!getConfig().getList("automation.excluded-worlds").contains(world.getName())) {
                for (Entity entity : world.getEntities()) {
                    if (isLagEntity(entity)) {
                        entity.remove();
                    }
                }
            }
        }
    }

    /**
     * The command cleanup does not consult the excluded-worlds list. A world is reported only when
     * more than 10 entities were removed there, and because overload is not cleared between
     * worlds, a later world's report also lists chunks found in earlier worlds.
     */
    public void stopLag(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "Removing lag-causing entities!");
        overload = new ArrayList<Chunk>();
        chunks = new HashMap<Chunk, Integer>();
        for (World world : getServer().getWorlds()) {
            int removedentities = 0;
            for (Entity entity : world.getEntities()) {
                if (isLagEntity(entity)) {
                    entity.remove();
                    removedentities++;
                    // The chunk is read from the entity's location after the entity has been
                    // removed.
                    Chunk currentchunk = entity.getLocation().getChunk();
                    if (chunks.get(currentchunk) == null) {
                        chunks.put(currentchunk, 1);
                    } else {
                        int previouscount = chunks.get(currentchunk);
                        previouscount++;
                        chunks.put(currentchunk, previouscount);

                        // The threshold is checked only when a count increases, so with maxcount
                        // 100 a chunk is added when its 100th entity is removed.
                        if (previouscount >= maxcount && (overload.contains(currentchunk) == false)) {
                            overload.add(currentchunk);
                        }
                    }
                }
            }
            if (removedentities > 10) {
                sender.sendMessage(ChatColor.YELLOW + "" + removedentities + " entities were removed from \"" + world.getName() + "\"");
                if (overload.size() >= 1) {
                    sender.sendMessage(ChatColor.RED + "The following chunk(s) could be a source of lag!");
                    for (Chunk chunk : overload) {
                        World chunkworld = chunk.getWorld();
                        // Chunk-local block (8, 0, 8) gives world coordinates near the chunk's
                        // centre; for example, chunk x 2 yields block x 40.
                        Block b = chunk.getBlock(8, 0, 8);
                        int X = b.getLocation().getBlockX();
                        int Z = b.getLocation().getBlockZ();
                        sender.sendMessage(ChatColor.YELLOW + "Chunk @ (" + X + "," + Z + ") in \"" + chunkworld.getName() + "\"");
                    }
                }
            }
        }
    }

    /**
     * The first matching branch decides the result. A tamed wolf is both Tameable and Animals, so
     * mobstameable governs it. A fireball is both Explosive and Projectile, so explosives governs
     * it. Players and any other living entities are never removed.
     */
    public static boolean isLagEntity(Entity entity) {
        if (entity instanceof LivingEntity) {
            if (entity instanceof Player) {
                return false;
            } else if (entity instanceof Tameable) {
                return mobstameable;
            } else if (entity instanceof Villager || entity instanceof Golem) {
                return mobsvillager;
            } else if (entity instanceof Monster || entity instanceof Spider || entity instanceof Ghast) {
                return mobsmonster;
            } else if (entity instanceof Animals) {
                return mobsneutral;
            } else {
                return false;
            }
        } else if (entity instanceof Explosive) {
            return explosives;
        } else if (entity instanceof ExperienceOrb) {
            return xporb;
        } else if (entity instanceof FallingBlock) {
            return fallingsand;
        } else if (entity instanceof Projectile) {
            return projectile;
        } else if (entity instanceof Item) {
            return items;
        } else if (entity instanceof Vehicle) {
            return vehicle;
        }
        return false;
    }
}
