/*
 * Each call to run sends its lines to the server one at a time through Main.console. It then
 * returns everything printed since the previous call and empties the buffer, so a test sees only
 * its own output. start must come first: it optionally writes the settings file, sends System.out
 * into the shared buffer, and keeps the started server in the static field that run uses. shows
 * matches whole lines of the form [player] text.
 */
package cn.lanvovik.server_utilities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

/**
 * Starts the server the way the README's start command does, in a test's game directory, and
 * types console lines into it, returning what they printed. One server per test JVM.
 */
final class ServerConsole {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static MinecraftServer server;

    static String start(Path gameDir, String settings) throws Exception {
        if (settings != null) {
            Path file = gameDir.resolve("world/serverconfig/server_utilities.toml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, settings);
        }
        // System.out is redirected before Main.start so that startup messages are captured and
        // start can return them.
        System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
        server = Main.start(gameDir);
        return run();
    }

    static String run(String... lines) {
        for (String line : lines) {
            Main.console(server, line);
        }
        String printed = OUT.toString(StandardCharsets.UTF_8);
        OUT.reset();
        return printed;
    }

    static boolean shows(String output, String player, String text) {
        return output.lines().anyMatch(("[" + player + "] " + text)::equals);
    }

    static void assertShows(String output, String player, String text) {
        assertTrue(shows(output, player, text), () -> "expected [" + player + "] " + text + " in:\n" + output);
    }
}
