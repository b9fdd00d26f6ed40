// Stand-in for the game's ClientboundSetTitleTextPacket: printed as its text.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<Void> {
    @Override
    public String toString() {
        return text.getString();
    }
}
