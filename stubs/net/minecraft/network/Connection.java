// Stand-in for the game's network Connection: the stand-in server has no sockets.
package net.minecraft.network;

public class Connection {
}
