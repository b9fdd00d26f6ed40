// Stand-in for the game's PlayerList: online players, joining, leaving, saved data and broadcasts.
package net.minecraft.server.players;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<String> ops = new HashSet<>();
    // One instance of each mixin the mixin configs list for this class, as Mixin would merge it in
    private final List<Object> mixins = new ArrayList<>();

    public PlayerList(MinecraftServer server) throws IOException, ReflectiveOperationException {
        this.server = server;
        for (Class<?> mixin : ModLoader.mixinsFor(PlayerList.class)) {
            Constructor<?> constructor = mixin.getDeclaredConstructor();
            constructor.setAccessible(true);
            mixins.add(constructor.newInstance());
        }
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getName().getString().equals(name)).findFirst().orElse(null);
    }

    public void op(String name) {
        ops.add(name);
    }

    public boolean isOp(String name) {
        return ops.contains(name);
    }

    /**
     * The boolean is ignored in this stub, while the game passes it on with each player's message.
     */
    public void broadcastSystemMessage(Component message, boolean bypassHiddenChat) {
        players.forEach(player -> player.sendSystemMessage(message));
    }

    public void broadcastAll(Packet<?> packet) {
        players.forEach(player -> player.connection.send(packet));
    }

    /**
     * This stub only lists the player, announces them and fires the login event, while the game's
     * method also loads saved data, places the player in a level and sends the login packets.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        inject("HEAD", connection, player, cookie);
        players.add(player);
        Component joined = Component.literal("§e" + player.getName().getString() + " joined the game");
        if (!redirect("broadcastSystemMessage", this, joined, false)) {
            broadcastSystemMessage(joined, false);
        }
        Packet<?> entry = ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player));
        if (!redirect("broadcastAll", this, entry)) {
            broadcastAll(entry);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        inject("RETURN", connection, player, cookie);
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
    }

    private Path dataFile(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    public void load(ServerPlayer player) throws IOException {
        Path file = dataFile(player);
        if (Files.exists(file)) {
            CompoundTag data = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            player.getInventory().load(data.getList("Inventory", 10));
            player.getEnderChestInventory().fromTag(data.getList("EnderItems", 10));
        }
    }

    private void save(ServerPlayer player) {
        CompoundTag data = new CompoundTag();
        data.put("Inventory", player.getInventory().save(new ListTag()));
        data.put("EnderItems", player.getEnderChestInventory().createTag());
        NbtUtils.addCurrentDataVersion(data);
        try {
            Files.createDirectories(dataFile(player).getParent());
            NbtIo.writeCompressed(data, dataFile(player));
        } catch (IOException e) {
            // The game logs a failed save and carries on instead of throwing.
            throw new IllegalStateException("Failed to save player data", e);
        }
    }

    // Calls the mixins' @Inject methods on placeNewPlayer at the given point
    private void inject(String at, Object... args) {
        Object[] withInfo = Arrays.copyOf(args, args.length + 1);
        withInfo[args.length] = new CallbackInfo("placeNewPlayer", false);
        for (Object mixin : mixins) {
            for (Method method : mixin.getClass().getDeclaredMethods()) {
                Inject inject = method.getAnnotation(Inject.class);
                // This stub serves only HEAD and RETURN of placeNewPlayer, and its CallbackInfo is
                // never cancellable, unlike Mixin.
                if (inject != null && List.of(inject.method()).contains("placeNewPlayer") && inject.at()[0].value().equals(at)) {
                    call(mixin, method, withInfo);
                }
            }
        }
    }

    // Calls the mixins' @Redirect methods in place of a call inside placeNewPlayer; false when none does
    private boolean redirect(String target, Object... args) {
        boolean redirected = false;
        for (Object mixin : mixins) {
            for (Method method : mixin.getClass().getDeclaredMethods()) {
                Redirect redirect = method.getAnnotation(Redirect.class);
                if (redirect != null && List.of(redirect.method()).contains("placeNewPlayer")
                        && redirect.at().target().contains(";" + target + "(")) {
                    // Every matching redirect runs here, while Mixin lets only one redirect claim
                    // a given call.
                    call(mixin, method, args);
                    redirected = true;
                }
            }
        }
        return redirected;
    }

    private static void call(Object mixin, Method method, Object[] args) {
        try {
            method.setAccessible(true);
            method.invoke(mixin, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin " + method + " failed", e);
        }
    }
}
