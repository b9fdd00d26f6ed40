// Stand-in for the game's ClientboundSetActionBarTextPacket: printed as its text.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetActionBarTextPacket(Component text) implements Packet<Void> {
    @Override
    public String toString() {
        return text.getString();
    }
}
