// Stand-in for the game's ServerPlayer: a connected player on the stand-in server.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection;
    final Set<ServerBossEvent> bossBars = new LinkedHashSet<>();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.level = level;
        moveTo(x, y, z, yRot, xRot);
    }

    public void sendSystemMessage(Component message) {
        connection.show(message.getString());
    }

    public void openMenu(SimpleMenuProvider provider) {
        // Unlike the game, an open menu is not closed first, no open-screen packet is sent, and
        // the counter never wraps at 100.
        containerMenu = provider.createMenu(++containerCounter, getInventory(), this);
        connection.show("open menu " + provider.title().getString());
    }

    public Set<ServerBossEvent> getBossBars() {
        return bossBars;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, server.getPlayerList().isOp(getName().getString()) ? 4 : 0);
    }
}
