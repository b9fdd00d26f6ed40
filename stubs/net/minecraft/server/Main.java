// Stand-in for the game's dedicated server start: loads the mod as NeoForge would, then reads console lines.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;

public class Main {

    /**
     * Unlike the game's Main, which parses options, checks the EULA and starts a dedicated server
     * thread, the only argument here is the game directory, and this thread reads console lines
     * itself until stop or end of input.
     */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Here stop only ends this loop; it is not run as the game's stop command.
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            console(server, line);
        }
    }

    public static MinecraftServer start(Path gameDir) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        FMLPaths.loadAbsolutePaths(gameDir);
        IEventBus modBus = BusBuilder.builder().build();
        Iterable<ModContainer> mods = ModLoader.loadMods(modBus);
        Path worldDir = gameDir.resolve("world");
        MinecraftServer server = new MinecraftServer(worldDir);
        for (ModContainer mod : mods) {
            for (ModConfig config : mod.getConfigs()) {
                if (config.getType() != ModConfig.Type.SERVER) {
                    continue;
                }
                config.getSpec().load(worldDir.resolve("serverconfig").resolve(config.getFileName()));
                modBus.post(new ModConfigEvent.Loading(config));
            }
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands()));
        System.out.println("Server started in " + gameDir.toAbsolutePath() + "; type join NAME, NAME /COMMAND, tick [N], info NAME or stop");
        return server;
    }

    /**
     * One console line: join, leave, op, tick, move, xp, set, close, info, "/COMMAND" for the
     * console, "NAME /COMMAND" or "NAME say TEXT" for a player.
     */
    public static void console(MinecraftServer server, String line) {
        String[] words = line.trim().split(" +");
        String rest = line.trim().substring(words[0].length()).trim();
        try {
            switch (words[0]) {
                case "join" -> join(server, words[1]);
                case "op" -> server.getPlayerList().op(words[1]);
                case "tick" -> {
                    for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                        server.tickServer();
                    }
                }
                case "leave" -> server.getPlayerList().remove(online(server, words[1]));
                case "move" -> online(server, words[1]).teleportTo(server.getLevel(ResourceKey.create(Registries.DIMENSION,
                                ResourceLocation.withDefaultNamespace(words.length > 5 ? words[5] : "overworld"))),
                        Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), 0, 0);
                case "xp" -> online(server, words[1]).experienceLevel = Integer.parseInt(words[2]);
                case "set" -> container(online(server, words[1]), words[2]).setItem(Integer.parseInt(words[3]),
                        new ItemStack(words[4], Integer.parseInt(words[5])).copy());
                case "close" -> online(server, words[1]).closeContainer();
                case "info" -> info(online(server, words[1]));
                default -> {
                    // Console commands need a leading slash here, while the game's server console
                    // runs a line as a command with or without one.
                    if (words[0].startsWith("/")) {
                        server.performCommand(server.createCommandSourceStack(), line.trim().substring(1));
                    } else if (rest.startsWith("/")) {
                        server.performCommand(online(server, words[0]).createCommandSourceStack(), rest.substring(1));
                    } else if (words.length > 1 && words[1].equals("say")) {
                        chat(server, online(server, words[0]), rest.substring("say".length()).trim());
                    } else {
                        throw new IllegalArgumentException("unknown console line");
                    }
                }
            }
        } catch (RuntimeException | IOException e) {
            System.out.println("Cannot run '" + line + "': " + e);
        }
    }

    private static ServerPlayer online(MinecraftServer server, String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static void join(MinecraftServer server, String name) throws IOException {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(uuid, name);
        server.getProfileCache().add(profile);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        // New players start at a fixed point here, not at the world spawn the game picks.
        player.teleportTo(server.overworld(), 0.5, 64, 0.5, 0, 0);
        server.getPlayerList().load(player);
        server.getPlayerList().placeNewPlayer(new Connection(), player, new CommonListenerCookie(profile));
    }

    private static void chat(MinecraftServer server, ServerPlayer player, String text) {
        // The line goes out as a system message with a plain name prefix, where the game
        // broadcasts signed player chat.
        if (!NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text)).isCanceled()) {
            server.getPlayerList().broadcastSystemMessage(Component.literal("<" + player.getName().getString() + "> " + text), false);
        }
    }

    private static Container container(ServerPlayer player, String kind) {
        return switch (kind) {
            case "inv" -> player.getInventory();
            case "ender" -> player.getEnderChestInventory();
            case "menu" -> player.containerMenu instanceof ChestMenu menu ? menu.getContainer() : null;
            default -> throw new IllegalArgumentException("inv, ender or menu expected");
        };
    }

    private static void info(ServerPlayer player) {
        player.connection.show("pos " + player.level().dimension().location() + " " + player.getX() + " " + player.getY() + " " + player.getZ());
        player.connection.show("xp " + player.experienceLevel);
        player.connection.show("flags noGravity=" + player.isNoGravity() + " mayfly=" + player.getAbilities().mayfly);
        player.getActiveEffectsMap().keySet().forEach(effect -> player.connection.show("effect " + effect.value().id()));
        for (ServerBossEvent bar : player.getBossBars()) {
            if (bar.isVisible()) {
                player.connection.show("bossbar " + bar.getName().getString() + " " + bar.getProgress());
            }
        }
        if (player.containerMenu instanceof ChestMenu menu) {
            player.connection.show("menu rows " + menu.getRowCount());
        }
        for (String kind : new String[] {"inv", "ender", "menu"}) {
            Container container = container(player, kind);
            for (int slot = 0; container != null && slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty()) {
                    player.connection.show(kind + " " + slot + " " + stack.getItem() + " " + stack.getCount());
                }
            }
        }
    }
}
