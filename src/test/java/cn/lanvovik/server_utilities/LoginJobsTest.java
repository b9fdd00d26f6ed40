/*
 * Runs one server with no settings file over an accounts file that holds a plain-text password for
 * Carl, and checks the login lock end to end. Joining players are locked until they register or
 * log in. While locked they are hidden from others, pinned in place with effects and a countdown,
 * and limited to the login commands. /register and /login free them and give their inventory back,
 * and /logout deletes the account. storedHash reads the accounts file directly, so tests can check
 * what was saved.
 */
package cn.lanvovik.server_utilities;

import static cn.lanvovik.server_utilities.ServerConsole.assertShows;
import static cn.lanvovik.server_utilities.ServerConsole.run;
import static cn.lanvovik.server_utilities.ServerConsole.shows;
import static cn.lanvovik.server_utilities.config.ServerUtilitiesConfig.SERVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1 and jobs 9-14: loading with a fresh settings file, then the login lock. */
class LoginJobsTest {
    @TempDir
    static Path gameDir;
    static String startOutput;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/server_utilities_accounts.json"), "{\"Carl\": \"oldpass\"}");
        // No settings are passed, so the server writes its own server_utilities.toml, which
        // loadingWritesTheSettingsFile then reads.
        startOutput = ServerConsole.start(gameDir, null);
    }

    private static String storedHash(String name) throws Exception {
        String json = Files.readString(gameDir.resolve("config/server_utilities_accounts.json"));
        JsonObject accounts = new Gson().fromJson(json, JsonObject.class);
        // Returns null when the name has no entry, as after /logout.
        return accounts.has(name) ? accounts.get(name).getAsString() : null;
    }

    @Test
    void loadingWritesTheSettingsFileAndLogs() throws Exception {
        String toml = Files.readString(gameDir.resolve("world/serverconfig/server_utilities.toml"));
        assertTrue(toml.contains("#启用 /tpalock 指令\n\tlock_enabled = true"), toml);
        assertTrue(toml.contains("[invsee]\n\t#启用 /invsee 指令（查看玩家背包）\n\tinvsee_enabled = true"), toml);
        assertTrue(startOutput.contains("Server Utilities mod loaded"), startOutput);
        assertTrue(startOutput.contains("Loaded config file server_utilities.toml"), startOutput);
    }

    @Test
    void joiningUnregisteredIsLockedHiddenAndPinned() {
        run("join Ida");
        String out = run("join Ivy");
        assertFalse(out.contains("Ivy joined the game"), out);
        assertFalse(shows(out, "Ida", "tab list add [Ivy]"), out);
        // Ivy is removed from Ida's tab list and never added, so she stays hidden while locked.
        assertTrue(out.contains("[Ida] tab list remove"), out);
        assertShows(out, "Ivy", SERVER.registerTitle.get());
        assertShows(out, "Ivy", SERVER.registerActionBar.get());
        out = run("move Ivy 40 70 40", "tick", "info Ivy");
        // The move to 40 70 40 is undone within one tick: Ivy is held at 0.5 512 0.5 without
        // gravity.
        assertShows(out, "Ivy", "pos minecraft:overworld 0.5 512.0 0.5");
        assertShows(out, "Ivy", "flags noGravity=true mayfly=false");
        assertShows(out, "Ivy", "effect minecraft:blindness");
        assertShows(out, "Ivy", "effect minecraft:resistance");
        assertShows(out, "Ivy", "effect minecraft:invisibility");
        // The countdown starts from 120 s, which matches the kick on tick 2400 in
        // lockedPlayerIsRemindedThenKickedAtTimeout.
        assertTrue(out.contains("[Ivy] bossbar §e剩余时间 119s/120s"), out);
        out = run("Ivy say hi", "Ivy /tpa Ida");
        // Chat and /tpa each give exactly one blocked message, two in all, and the chat line is
        // never broadcast.
        assertEquals(2, out.lines().filter(("[Ivy] " + SERVER.loginBlockedMessage.get())::equals).count(), out);
        assertFalse(out.contains("<Ivy> hi"), out);
    }

    @Test
    void registerUnlocksAndStoresAHash() throws Exception {
        run("join Rae", "join Rob");
        String out = run("Rob /register abcd abcd", "info Rob");
        assertShows(out, "Rob", SERVER.registerSuccessMessage.get());
        assertShows(out, "Rae", "tab list add [Rob]");
        assertShows(out, "Rob", "pos minecraft:overworld 0.5 64.0 0.5");
        assertShows(out, "Rob", "flags noGravity=false mayfly=false");
        assertFalse(out.contains("[Rob] effect") || out.contains("[Rob] bossbar"), out);
        // Only a hash is stored, beginning with this fixed prefix, never the password itself.
        assertTrue(storedHash("Rob").startsWith("pbkdf2_sha256$120000$"), storedHash("Rob"));
        assertShows(run("Rae /reg abcd abcd"), "Rae", SERVER.registerSuccessMessage.get());
    }

    @Test
    void loginRestoresTheLockedPlayer() {
        run("join Lia", "Lia /register abcd abcd", "set Lia inv 0 diamond 5", "leave Lia");
        String out = run("join Lia", "info Lia");
        assertShows(out, "Lia", SERVER.loginTitle.get());
        // While Lia is locked her inventory is held back, so no inv line appears for her.
        assertFalse(out.contains("[Lia] inv"), out);
        // A wrong password leaves her pinned at the lock position.
        assertShows(run("Lia /login wrong", "tick", "info Lia"), "Lia", "pos minecraft:overworld 0.5 512.0 0.5");
        out = run("Lia /l abcd", "info Lia");
        assertShows(out, "Lia", SERVER.loginSuccessMessage.get());
        // The /l alias logs in and gives the diamonds back.
        assertShows(out, "Lia", "inv 0 diamond 5");
        assertShows(out, "Lia", "pos minecraft:overworld 0.5 64.0 0.5");
        assertShows(run("Lia /login abcd"), "Lia", SERVER.loginAlreadyLoggedInMessage.get());
    }

    @Test
    void logoutDeletesTheAccount() throws Exception {
        run("join Otto");
        assertShows(run("Otto /logout"), "Otto", SERVER.logoutNotLoggedInMessage.get());
        run("Otto /register abcd abcd");
        assertShows(run("Otto /logout"), "Otto", SERVER.logoutSuccessMessage.get());
        assertEquals(null, storedHash("Otto"));
        // With the account gone, rejoining asks for registration again.
        assertShows(run("leave Otto", "join Otto"), "Otto", SERVER.registerTitle.get());
    }

    @Test
    void plainTextPasswordsAreHashedAndStillLogIn() throws Exception {
        String out = run("join Carl");
        assertShows(out, "Carl", SERVER.loginTitle.get());
        // By the time Carl has joined, his plain-text entry has been replaced by a hash, yet the
        // old password still logs in.
        assertTrue(storedHash("Carl").startsWith("pbkdf2_sha256$"), storedHash("Carl"));
        assertShows(run("Carl /login oldpass"), "Carl", SERVER.loginSuccessMessage.get());
    }

    @Test
    void registerChecksRunInOrder() {
        run("join Pia");
        assertShows(run("Pia /login abcd"), "Pia", SERVER.loginNotRegisteredMessage.get());
        // Mismatch is checked before length: ab and cd are both too short but still get the
        // mismatch message.
        assertShows(run("Pia /register ab cd"), "Pia", SERVER.registerPasswordMismatchMessage.get());
        assertShows(run("Pia /register abc abc"), "Pia", SERVER.registerPasswordTooShortMessage.get());
        run("Pia /register abcd abcd");
        // Once registered, the already-registered check wins even over a mismatch.
        assertShows(run("Pia /register ab cd"), "Pia", SERVER.registerAlreadyRegisteredMessage.get());
    }

    @Test
    void backupSurvivesASecondLock() {
        // Kip is locked twice in a row without logging in. The shield must still come back, so the
        // second lock must not lose what the first one held back.
        run("join Kip", "Kip /register abcd abcd", "set Kip inv 40 shield 1", "leave Kip", "join Kip", "leave Kip", "join Kip");
        assertShows(run("Kip /login abcd", "info Kip"), "Kip", "inv 40 shield 1");
    }

    @Test
    void lockedPlayerIsRemindedThenKickedAtTimeout() {
        run("join Tess");
        String out = run("tick 2399");
        // 2399 / 160 is 14 in integer arithmetic, and the delta of 1 accepts 13 to 15 reminders.
        assertEquals(2399 / 160, out.lines().filter(("[Tess] " + SERVER.loginReminderChatMessage.get())::equals).count(), 1);
        assertFalse(out.contains("[Tess] disconnected"), "kicked early");
        assertTrue(run("tick").contains("[Tess] disconnected: "));
        assertTrue(run("info Tess").contains("Tess is not online"));
    }

    @Test
    void onlyLoginCommandsRunWhileLocked() {
        run("join Una");
        assertShows(run("Una /l abcd"), "Una", SERVER.loginNotRegisteredMessage.get());
        assertShows(run("Una /logout"), "Una", SERVER.logoutNotLoggedInMessage.get());
        // A real command outside the login set gets the blocked message, as does an unknown one,
        // instead of the usual unknown-command reply.
        assertShows(run("Una /tpalock"), "Una", SERVER.loginBlockedMessage.get());
        assertShows(run("Una /nosuchcommand"), "Una", SERVER.loginBlockedMessage.get());
    }
}
