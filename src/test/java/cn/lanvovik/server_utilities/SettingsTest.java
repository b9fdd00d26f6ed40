/*
 * Boots one server with every switch in server_utilities.toml set to false and checks that each
 * feature then stands aside. A teleport request answers with the disabled message, while /tpalock,
 * /invsee and /endersee are refused as unknown commands even for an op. With login off, a joining
 * player is announced and added to others' tab lists, stays at the normal position and can chat.
 * /register, /login and /logout all answer with the login-disabled message.
 */
package cn.lanvovik.server_utilities;

import static cn.lanvovik.server_utilities.ServerConsole.assertShows;
import static cn.lanvovik.server_utilities.ServerConsole.run;
import static cn.lanvovik.server_utilities.config.ServerUtilitiesConfig.SERVER;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: the switches of server_utilities.toml, all turned off. */
class SettingsTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() throws Exception {
        ServerConsole.start(gameDir, """
                [tpa]
                enabled = false
                lock_enabled = false
                [login]
                enabled = false
                [invsee]
                invsee_enabled = false
                endersee_enabled = false
                """);
    }

    @Test
    void disabledTeleportAndViewingCommandsAreRefused() {
        // Ann is made op so that the refusals below come from the switches, not from a lack of
        // permission.
        run("join Ann", "join Art", "op Ann");
        assertShows(run("Ann /tpa Art"), "Ann", SERVER.tpaDisabledMessage.get());
        assertShows(run("Ann /tpalock"), "Ann", "Unknown or incomplete command: tpalock");
        assertShows(run("Ann /invsee Art"), "Ann", "Unknown or incomplete command: invsee Art");
        assertShows(run("Ann /endersee Art"), "Ann", "Unknown or incomplete command: endersee Art");
    }

    @Test
    void disabledLoginLocksNobodyAndRefusesItsCommands() {
        run("join Ben");
        String out = run("join Bo", "info Bo", "Bo say hi");
        assertShows(out, "Ben", "§eBo joined the game");
        assertShows(out, "Ben", "tab list add [Bo]");
        assertShows(out, "Bo", "pos minecraft:overworld 0.5 64.0 0.5");
        assertShows(out, "Ben", "<Bo> hi");
        assertShows(run("Bo /register abcd abcd"), "Bo", SERVER.loginDisabledMessage.get());
        assertShows(run("Bo /login abcd"), "Bo", SERVER.loginDisabledMessage.get());
        assertShows(run("Bo /logout"), "Bo", SERVER.loginDisabledMessage.get());
    }
}
