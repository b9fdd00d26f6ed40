// Stand-in for the game's ClientboundPlayerInfoUpdatePacket: adds tab-list entries.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public record ClientboundPlayerInfoUpdatePacket(List<String> names) implements Packet<Void> {

    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(List<ServerPlayer> players) {
        // Keeps only names; the game's packet carries full profile entries.
        return new ClientboundPlayerInfoUpdatePacket(players.stream().map(p -> p.getName().getString()).toList());
    }

    @Override
    public String toString() {
        return "tab list add " + names;
    }
}
