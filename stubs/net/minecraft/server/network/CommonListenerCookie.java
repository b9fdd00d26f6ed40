// Stand-in for the game's CommonListenerCookie: what the login hands to the play connection.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

public record CommonListenerCookie(GameProfile gameProfile) {
}
