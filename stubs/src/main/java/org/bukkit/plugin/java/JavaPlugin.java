// Bukkit API stand-in.
package org.bukkit.plugin.java;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private Server server;
    private FileConfiguration config;

    public void init(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public Server getServer() {
        return server;
    }

    /**
     * Gives null until reloadConfig runs, unlike Bukkit, which loads the file on first call.
     */
    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Sets no defaults from the jar's config.yml, unlike Bukkit.
     */
    public void reloadConfig() {
        Object root = null;
        try (InputStream in = new FileInputStream("plugins/" + name + "/config.yml")) {
            root = new Yaml().load(in);
        } catch (Exception e) {
            getLogger().warning("Cannot read config.yml: " + e);
        }
        config = new FileConfiguration(root);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
