// Stand-in for the game's ServerGamePacketListenerImpl: prints what the player receives as "[NAME] text".
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void show(String text) {
        System.out.println("[" + player.getName().getString() + "] " + text);
    }

    public void send(Packet<?> packet) {
        show(packet.toString());
    }

    /**
     * The player leaves once the current tick's listeners have run.
     */
    public void disconnect(Component reason) {
        show("disconnected: " + reason.getString());
        server.requestDisconnect(player);
    }
}
