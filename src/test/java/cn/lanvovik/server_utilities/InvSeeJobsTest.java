package cn.lanvovik.server_utilities;

import static cn.lanvovik.server_utilities.ServerConsole.assertShows;
import static cn.lanvovik.server_utilities.ServerConsole.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15-16: /invsee and /endersee on online and offline players, with the login lock off. */
class InvSeeJobsTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() throws Exception {
        ServerConsole.start(gameDir, "[login]\nenabled = false\n");
        run("join Admin", "op Admin");
    }

    @Test
    void invseeEditsOnlineThenOfflineInventory() {
        run("join Bob", "set Bob inv 0 diamond 5", "set Bob inv 36 iron_boots 1", "set Bob inv 40 shield 1");
        String out = run("Admin /invsee Bob", "info Admin");
        assertShows(out, "Admin", "§a已打开 §eBob §a的背包");
        assertShows(out, "Admin", "menu rows 6");
        assertShows(out, "Admin", "menu 0 diamond 5");
        assertShows(out, "Admin", "menu 39 iron_boots 1");
        assertShows(out, "Admin", "menu 40 shield 1");
        out = run("set Admin menu 1 stone 3", "close Admin", "tick 10", "info Bob");
        assertShows(out, "Bob", "inv 1 stone 3");
        assertShows(out, "Bob", "inv 36 iron_boots 1");

        run("leave Bob");
        out = run("Admin /invsee Bob", "info Admin");
        assertShows(out, "Admin", "§a已打开 §eBob §7(离线)§a 的背包");
        assertShows(out, "Admin", "menu 1 stone 3");
        run("set Admin menu 0 apple 2", "close Admin", "tick 10", "join Bob");
        out = run("info Bob");
        assertShows(out, "Bob", "inv 0 apple 2");
        assertShows(out, "Bob", "inv 40 shield 1");
    }

    @Test
    void enderseeEditsOnlineThenOfflineEnderChest() {
        run("join Eva", "set Eva ender 26 pearl 4");
        String out = run("Admin /endersee Eva", "info Admin");
        assertShows(out, "Admin", "§a已打开 §eEva §a的末影箱");
        assertShows(out, "Admin", "menu rows 3");
        assertShows(out, "Admin", "menu 26 pearl 4");
        assertShows(run("set Admin menu 0 gold 1", "close Admin", "tick 10", "info Eva"), "Eva", "ender 0 gold 1");

        run("leave Eva");
        assertShows(run("Admin /endersee Eva", "info Admin"), "Admin", "menu 0 gold 1");
        run("set Admin menu 0 gold 0", "close Admin", "tick 10", "join Eva");
        out = run("info Eva");
        assertFalse(out.contains("[Eva] ender 0"), out);
        assertShows(out, "Eva", "ender 26 pearl 4");
    }

    @Test
    void armourAndOffhandKeepTheirSlotsThroughTheDataFile() {
        run("join Cy", "set Cy inv 36 boots 1", "set Cy inv 37 leggings 1", "set Cy inv 38 chestplate 1",
                "set Cy inv 39 helmet 1", "set Cy inv 40 torch 1", "leave Cy");
        String out = run("Admin /invsee Cy", "info Admin");
        assertShows(out, "Admin", "menu 36 helmet 1");
        assertShows(out, "Admin", "menu 37 chestplate 1");
        assertShows(out, "Admin", "menu 38 leggings 1");
        assertShows(out, "Admin", "menu 39 boots 1");
        assertShows(out, "Admin", "menu 40 torch 1");
        run("set Admin menu 37 elytra 1", "close Admin", "tick 10", "join Cy");
        out = run("info Cy");
        assertShows(out, "Cy", "inv 38 elytra 1");
        assertShows(out, "Cy", "inv 39 helmet 1");
        assertShows(out, "Cy", "inv 40 torch 1");
    }

    @Test
    void aClosedMenuIsWrittenBackOnlyOnce() {
        run("join Dot", "Admin /invsee Dot", "close Admin", "tick 10", "set Dot inv 5 bread 2");
        assertShows(run("tick 20", "info Dot"), "Dot", "inv 5 bread 2");
    }

    @Test
    void anOfflinePlayerWithoutDataOpensEmpty() throws Exception {
        run("join Fee", "set Fee inv 0 dirt 1", "leave Fee");
        UUID fee = UUID.nameUUIDFromBytes("OfflinePlayer:Fee".getBytes(StandardCharsets.UTF_8));
        Files.delete(gameDir.resolve("world/playerdata/" + fee + ".dat"));
        String out = run("Admin /invsee Fee", "info Admin", "close Admin", "tick 10");
        assertShows(out, "Admin", "menu rows 6");
        assertFalse(out.contains("[Admin] menu 0"), out);
    }

    @Test
    void viewingNeedsPermissionAPlayerAndAKnownName() {
        run("join Gil");
        assertShows(run("Gil /invsee Admin"), "Gil", "Unknown or incomplete command: invsee Admin");
        assertShows(run("Admin /endersee Ghost"), "Admin", "§c未找到玩家: Ghost");
        assertShows(run("Admin /invsee Ghost"), "Admin", "§c未找到玩家: Ghost");
        assertTrue(run("/invsee Gil").contains("A player is required to run this command here"));
    }
}
