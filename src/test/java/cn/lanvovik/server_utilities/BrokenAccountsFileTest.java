/*
 * Writes an accounts file that stops after a trailing comma and starts the server with default
 * settings over it. It then checks that a newly joining player still sees the register title and
 * can register, so the unparsable file leaves the login lock in force.
 */
package cn.lanvovik.server_utilities;

import static cn.lanvovik.server_utilities.ServerConsole.assertShows;
import static cn.lanvovik.server_utilities.ServerConsole.run;
import static cn.lanvovik.server_utilities.config.ServerUtilitiesConfig.SERVER;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: an accounts file that is not valid JSON leaves the login lock working. */
class BrokenAccountsFileTest {
    @TempDir
    static Path gameDir;

    @Test
    void aTruncatedAccountsFileStillLetsPlayersRegister() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/server_utilities_accounts.json"), "{\"Carl\": \"oldpass\",");
        ServerConsole.start(gameDir, null);
        assertShows(run("join Nia"), "Nia", SERVER.registerTitle.get());
        assertShows(run("Nia /register abcd abcd"), "Nia", SERVER.registerSuccessMessage.get());
    }
}
