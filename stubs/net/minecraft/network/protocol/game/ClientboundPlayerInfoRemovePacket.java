// Stand-in for the game's ClientboundPlayerInfoRemovePacket: removes tab-list entries.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<Void> {
    @Override
    public String toString() {
        return "tab list remove " + profileIds;
    }
}
