package com.dravobex.stopthatlag;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class StopThatLagMainTest {
    static final Path CONFIG = Path.of("plugins/StopThatLag/config.yml");
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream console = System.out;
    StandInServer server;
    StopThatLagMain plugin;

    byte[] defaultConfig() throws Exception {
        return getClass().getResourceAsStream("/config.yml").readAllBytes();
    }

    void start(String... settings) throws Exception {
        // String.replace changes every match, so every 300 in the file becomes 2.
        String config = new String(defaultConfig()).replace("automatic: true", "automatic: false").replace("300", "2").replace("amount: 10", "amount: 1");
        for (String setting : settings) {
            // Replaces the first indented line that has the setting's key, keeping its indent
            // through $1. Top-level keys never match, and a setting must not contain $ or \, which
            // replacement strings treat specially.
            config = config.replaceFirst("(?m)^( +)" + setting.split(":")[0] + ":.*", "$1" + setting);
        }
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, config);
        load();
    }

    void load() throws Exception {
        out.reset();
        System.setOut(new PrintStream(out, true));
        server = new StandInServer();
        plugin = (StopThatLagMain) server.load(getClass().getClassLoader());
    }

    String run(String... lines) throws Exception {
        // server.run waits for each line to finish on the server thread, so all of its output is
        // in the buffer before the slice is taken.
        int from = out.toString().length();
        for (String line : lines) {
            server.run(line);
        }
        return out.toString().substring(from);
    }

    @AfterEach
    void stop() {
        server.stop();
        System.setOut(console);
    }

    @Test
    void enableWritesTheDefaultConfigAndReadsIt() throws Exception {
        Files.createDirectories(Path.of("plugins"));
        // Deleting the folder needs it empty, so config.yml must be its only file.
        Files.deleteIfExists(CONFIG);
        Files.deleteIfExists(CONFIG.getParent());
        load();
        assertArrayEquals(defaultConfig(), Files.readAllBytes(CONFIG));
        assertTrue(plugin.ex != null && StopThatLagMain.items && !StopThatLagMain.vehicle);
    }

    @Test
    void consoleCleansEveryWorldAndReportsCrowdedChunks() throws Exception {
        start("excluded-worlds: [world_nether]", "chunk-warning-threshold: 50");
        // 99 is the 50 monsters plus the 49 items. Only the chunk with 50 monsters is listed at
        // threshold 50, and the tameable animals stay. world_nether is emptied even though it is
        // excluded, so console cleaning ignores the list.
        String report = run("summon world Monster 40 40 50", "summon world Item 100 100 49", "summon world Tameable+Animals 0 0 3",
            "summon world_nether Item 0 0 10", "stl", "entities");
        assertTrue(report.contains("99 entities were removed from \"world\"\n§cThe following chunk(s) could be a source of lag!\n"
            + "§eChunk @ (40,40) in \"world\"\nworld {Tameable+Animals=3}\nworld_nether {}\n"), report);
    }

    @Test
    void playerCleansOnlyWithPermission() throws Exception {
        start();
        assertEquals("[p] /stl [reload]\n", run("join p stopthatlag.reload", "summon world Monster 0 0", "as p stl"));
        // Player=2 because p and q both stand in world and players are not removed.
        assertTrue(run("join q stopthatlag.clean", "as q stl", "entities").startsWith("[q] §eRemoving lag-causing entities!\nworld {Player=2}"));
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        start();
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("monster: true", "monster: false"));
        assertEquals("[p] /stl [reload]\n", run("join p stopthatlag.clean", "as p stl reload"));
        assertTrue(run("stl reload", "summon world Monster 0 0", "stl", "entities").contains("world {Monster=1, Player=1}"));
        assertTrue(run("join q stopthatlag.reload", "as q stl reload").endsWith("Reload complete!\n"));
        assertEquals("/stl [reload]\n", run("stl foo"));
    }

    @Test
    void timerWarnsThenCleansAllButExcludedWorlds() throws Exception {
        start("automatic: true", "excluded-worlds: [world_nether]", "enabled: true", "message: Tidy!");
        // The notice must print within 500 ms and the clean within 1.5 s, so a slow machine can
        // fail these checks.
        Thread.sleep(500);
        String notice = "§3[STL] §fTidy in approximately 1 seconds.\n";
        assertEquals(notice, out.toString());
        run("summon world Item 0 0", "summon world_nether Item 0 0");
        Thread.sleep(1000);
        // out.toString() is evaluated before run("entities") appends, so the two parts join in
        // print order. The nether item stays because that world is excluded.
        assertEquals(notice + "§3[STL] §fTidy!\nworld {}\nworld_nether {Item=1}\nworld_the_end {}\n", out.toString() + run("entities"));
        stop();
        start("automatic: true", "warning: false");
        Thread.sleep(1500);
        assertEquals("§3[STL] §fCleaning up lag-causing entities!\n", out.toString());
        stop();
        start("automatic: true", "silent: true");
        run("summon world Item 0 0");
        Thread.sleep(1500);
        // Silent mode prints nothing, so the first 9 characters are just "world {}\n", which shows
        // that world was cleaned.
        assertEquals("world {}\n", out.toString() + run("entities").substring(0, 9));
    }

    @Test
    void eachGroupFollowsItsOwnFlagInOrder() throws Exception {
        String[] flags = {"tameable", "villagers", "monster", "neutral", "explosives", "xp-orb", "falling-sand", "projectiles", "items", "vehicle"};
        String[] kinds = {"Tameable+Animals", "Villager Golem", "Monster Spider Ghast", "Animals Animals+Vehicle", "Explosive+Projectile",
            "ExperienceOrb", "FallingBlock", "Projectile", "Item", "Vehicle"};
        for (int i = 0; i < flags.length; i++) {
            String[] settings = new String[flags.length];
            for (int k = 0; k < flags.length; k++) {
                settings[k] = flags[k] + ": " + (i == k);
            }
            start(settings);
            // 16 entities in all: 14 from kinds plus two that no flag removes.
            for (String kind : (String.join(" ", kinds) + " Player+Monster LivingEntity+Vehicle").split(" ")) {
                run("summon world " + kind + " 0 0");
            }
            run("stl");
            var left = server.getWorlds().get(0).getEntities();
            // Only group i is removed, so monster leaves 16 - 3 = 13. An entity in two groups
            // counts for the earlier group; for example, Explosive+Projectile stays when only
            // projectiles is on.
            assertEquals(16 - kinds[i].split(" ").length, left.size(), flags[i]);
            for (Object entity : left) {
                // Padding with spaces makes this a whole-word match, so Animals does not match
                // inside Tameable+Animals.
                assertFalse((" " + kinds[i] + " ").contains(" " + entity + " "), flags[i]);
            }
            stop();
        }
    }
}
