// Stand-in for the game's Packet: what the server sends a client; printed by its toString.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
