/*
 * Checks /invsee and /endersee on one server started with the login lock off, where Admin is made
 * op once and each test joins its own players. Each test opens a view, edits Admin's menu through
 * console lines and closes it. It then ticks 10 before reading the target back, whether the target
 * is online or only has a playerdata file. The inventory view has 6 rows and the ender view 3. The
 * slot numbers asserted fix how menu slots map onto the target's slots.
 */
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
        // Inventory slot 36 shows at menu slot 39 because the armour row is reversed. For slots 36
        // to 39, the menu slot is 75 minus the inventory slot.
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
        // A count of 0 empties the slot. After rejoining, Eva's slot 0 is gone while the untouched
        // slot 26 keeps its pearls.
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
        // Menu 37 maps back to inventory 38 (75 - 37), so the elytra takes the chestplate's place
        // while helmet and offhand are kept.
        assertShows(out, "Cy", "inv 38 elytra 1");
        assertShows(out, "Cy", "inv 39 helmet 1");
        assertShows(out, "Cy", "inv 40 torch 1");
    }

    @Test
    void aClosedMenuIsWrittenBackOnlyOnce() {
        run("join Dot", "Admin /invsee Dot", "close Admin", "tick 10", "set Dot inv 5 bread 2");
        // The bread was set after the view had been closed and written back. Twenty more ticks
        // must not write the closed menu again, or the bread would be overwritten.
        assertShows(run("tick 20", "info Dot"), "Dot", "inv 5 bread 2");
    }

    @Test
    void anOfflinePlayerWithoutDataOpensEmpty() throws Exception {
        run("join Fee", "set Fee inv 0 dirt 1", "leave Fee");
        UUID fee = UUID.nameUUIDFromBytes("OfflinePlayer:Fee".getBytes(StandardCharsets.UTF_8));
        Files.delete(gameDir.resolve("world/playerdata/" + fee + ".dat"));
        String out = run("Admin /invsee Fee", "info Admin");
        assertShows(out, "Admin", "menu rows 6");
        assertFalse(out.contains("[Admin] menu 0"), out);
        // With no data file the edit cannot reach Fee. The dirt is expected back in Admin's own
        // inventory, and no file is created for Fee.
        assertShows(run("set Admin menu 0 dirt 2", "close Admin", "tick 10", "info Admin"), "Admin", "inv 0 dirt 2");
        assertFalse(Files.exists(gameDir.resolve("world/playerdata/" + fee + ".dat")));
    }

    @Test
    void onlyTheViewersEditsReachATargetWhoChangesMeanwhile() {
        // Hu adds an apple and clears slot 0 while the view is open. Only the viewer's own change,
        // stone in slot 1, is applied, so the menu's stale dirt in slot 0 does not return.
        run("join Hu", "set Hu inv 0 dirt 1", "Admin /invsee Hu", "set Hu inv 2 apple 1", "set Hu inv 0 dirt 0",
                "set Admin menu 1 stone 1", "close Admin", "tick 10");
        String out = run("info Hu");
        assertShows(out, "Hu", "inv 1 stone 1");
        assertShows(out, "Hu", "inv 2 apple 1");
        assertFalse(out.contains("[Hu] inv 0"), out);

        // The target leaves while the view is open. The edit must then reach his saved data and
        // show when he rejoins.
        run("Admin /invsee Hu", "set Admin menu 3 bread 1", "leave Hu", "close Admin", "tick 10", "join Hu");
        assertShows(run("info Hu"), "Hu", "inv 3 bread 1");

        // The view is opened while the target is offline and he rejoins before the close. The edit
        // must then reach him online, beside the egg he got meanwhile.
        run("leave Hu", "Admin /invsee Hu", "set Admin menu 4 cake 1", "join Hu", "set Hu inv 5 egg 1", "close Admin", "tick 10");
        out = run("info Hu");
        assertShows(out, "Hu", "inv 4 cake 1");
        assertShows(out, "Hu", "inv 5 egg 1");
    }

    @Test
    void theViewersItemsAreNeitherLostNorDoubled() {
        run("join Ned", "set Ned inv 0 diamond 3", "join Vic", "op Vic");
        // An item left in menu slot 45 is expected back in Vic's own inventory when the menu
        // closes.
        assertShows(run("Vic /invsee Ned", "set Vic menu 45 emerald 1", "close Vic", "tick 10", "info Vic"), "Vic", "inv 0 emerald 1");
        // Vic takes Ned's diamonds into his own inventory and leaves without closing. Ned must not
        // get them back, so the items are neither lost nor doubled.
        run("Vic /invsee Ned", "set Vic menu 0 diamond 0", "set Vic inv 1 diamond 3", "leave Vic", "tick 10");
        assertFalse(run("info Ned").contains("[Ned] inv 0"));
    }

    @Test
    void viewingNeedsPermissionAPlayerAndAKnownName() {
        run("join Gil");
        // Gil is not op, so the command is unknown to him rather than refused with a message.
        assertShows(run("Gil /invsee Admin"), "Gil", "Unknown or incomplete command: invsee Admin");
        assertShows(run("Admin /endersee Ghost"), "Admin", "§c未找到玩家: Ghost");
        assertShows(run("Admin /invsee Ghost"), "Admin", "§c未找到玩家: Ghost");
        assertTrue(run("/invsee Gil").contains("A player is required to run this command here"));
    }
}
