// Stand-in for a Bukkit server: loads plugins/*.jar, keeps three worlds and takes console lines (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private Thread main;
    private final java.util.concurrent.ExecutorService thread = java.util.concurrent.Executors.newSingleThreadExecutor(task -> main = new Thread(task));
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            System.out.println(message);
        }

        public boolean hasPermission(String name) {
            return true;
        }
    };

    public StandInServer() {
        Bukkit.setServer(this);
        for (String name : new String[] {"world", "world_nether", "world_the_end"}) {
            worlds.put(name, new StandInWorld(name));
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        System.setErr(System.out);
        StandInServer server = new StandInServer();
        File folder = new File("plugins");
        folder.mkdirs();
        for (File jar : folder.listFiles()) {
            if (jar.getName().endsWith(".jar")) {
                server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                server.run(line);
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
    }

    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init((String) description.get("name"), this);
        Map<String, Map<String, Object>> entries = (Map) description.get("commands");
        for (Map.Entry<String, Map<String, Object>> entry : entries.entrySet()) {
            PluginCommand command = new PluginCommand(plugin, (String) entry.getValue().get("usage"));
            commands.put(entry.getKey(), command);
            for (String alias : (List<String>) entry.getValue().get("aliases")) {
                commands.put(alias, command);
            }
        }
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void run(String line) throws Exception {
        thread.submit(() -> {
            carryOut(line);
            return null;
        }).get();
    }

    private void carryOut(String line) throws Exception {
        String[] words = line.trim().split(" +");
        if (words[0].equals("summon")) {
            Location location = new Location(worlds.get(words[1]), Integer.parseInt(words[3]), 64, Integer.parseInt(words[4]));
            for (int i = words.length > 5 ? Integer.parseInt(words[5]) : 1; i > 0; i--) {
                spawn(words[2], location, null, null);
            }
        } else if (words[0].equals("join")) {
            List<String> permissions = Arrays.asList(words).subList(2, words.length);
            players.put(words[1], (Player) spawn("Player", new Location(worlds.get("world"), 0, 64, 0), words[1], permissions));
        } else if (words[0].equals("as")) {
            dispatch(players.get(words[1]), words[2], Arrays.copyOfRange(words, 3, words.length));
        } else if (words[0].equals("entities")) {
            for (World world : worlds.values()) {
                Map<String, Integer> counts = new TreeMap<>();
                for (Entity entity : world.getEntities()) {
                    counts.merge(entity.toString(), 1, Integer::sum);
                }
                System.out.println(world.getName() + " " + counts);
            }
        } else {
            dispatch(console, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
        thread.shutdown();
    }

    private void dispatch(CommandSender sender, String label, String[] args) {
        PluginCommand command = commands.get(label.toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + label);
        } else if (!command.plugin.onCommand(sender, command, label, args)) {
            sender.sendMessage(command.usage.replace("<command>", label));
        }
    }

    private Entity spawn(String kinds, Location location, String name, List<String> permissions) throws Exception {
        String[] names = kinds.split("\\+");
        Class<?>[] types = new Class<?>[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = Class.forName("org.bukkit.entity." + names[i]);
        }
        List<Entity> entities = ((StandInWorld) location.getWorld()).entities;
        Entity entity = (Entity) Proxy.newProxyInstance(getClass().getClassLoader(), types, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getLocation":
                    return location;
                case "remove":
                    if (Thread.currentThread() != main) {
                        throw new IllegalStateException("Not on the server thread");
                    }
                    entities.remove(proxy);
                    return null;
                case "sendMessage":
                    System.out.println("[" + name + "] " + args[0]);
                    return null;
                case "hasPermission":
                    // Only names given on join count here; plugin.yml permission defaults are
                    // ignored, unlike Bukkit.
                    return permissions.contains(args[0]);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return kinds;
                default:
                    return null;
            }
        });
        entities.add(entity);
        return entity;
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /**
     * Prints once and returns a fixed 1, unlike Bukkit, which returns how many recipients got the
     * message.
     */
    public int broadcastMessage(String message) {
        System.out.println(message);
        return 1;
    }

    /**
     * Queues the task on the single server thread with no tick delay and a fixed id of 1; Bukkit
     * runs it on the next tick and returns a real task id.
     */
    public BukkitScheduler getScheduler() {
        return (plugin, task) -> {
            thread.execute(task);
            return 1;
        };
    }

    static class PluginCommand extends Command {
        final JavaPlugin plugin;
        final String usage;

        PluginCommand(JavaPlugin plugin, String usage) {
            this.plugin = plugin;
            this.usage = usage;
        }
    }

    static class StandInWorld implements World {
        final String name;
        final List<Entity> entities = new CopyOnWriteArrayList<>();
        final Map<String, Chunk> chunks = new HashMap<>();

        StandInWorld(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Gives the live list, which remove() shrinks, unlike Bukkit, whose getEntities returns a
         * fresh list on each call.
         */
        public List<Entity> getEntities() {
            return entities;
        }

        public Chunk getChunkAt(int x, int z) {
            return chunks.computeIfAbsent(x + "," + z, key -> new Chunk() {
                public World getWorld() {
                    return StandInWorld.this;
                }

                public Block getBlock(int blockX, int y, int blockZ) {
                    return () -> new Location(StandInWorld.this, x * 16 + blockX, y, z * 16 + blockZ);
                }
            });
        }
    }
}
