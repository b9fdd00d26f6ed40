/*
 * Wraps the server player list's join routine so that, while the login feature is on, a player who
 * still has to log in or register triggers neither the join chat message nor a packet broadcast to
 * all players. The head injection stores the joining player in an instance field, both redirects
 * check that player, and the return injection clears the field. The redirects therefore depend on
 * the head injection having run first in the same call.
 */
package cn.lanvovik.server_utilities.mixin;

import cn.lanvovik.server_utilities.config.ServerUtilitiesConfig;
import cn.lanvovik.server_utilities.manager.AccountManager;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerList.class)
public class PlayerListMixin {

    // Player currently being placed, so the redirects below know whose join is being broadcast
    @Unique
    private ServerPlayer server_utilities$joiningPlayer;

    /**
     * Runs before any of the join routine's own code, so the field is set before either redirect
     * can fire.
     */
    @Inject(method = "placeNewPlayer", at = @At("HEAD"), remap = false)
    private void server_utilities$capturePlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie, CallbackInfo ci) {
        this.server_utilities$joiningPlayer = player;
    }

    @Redirect(method = "placeNewPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"), remap = false)
    private void server_utilities$suppressJoinMessage(PlayerList instance, Component message, boolean bypassHiddenChat) {
        // When hidden, the message is dropped outright rather than delayed.
        if (!shouldHide(this.server_utilities$joiningPlayer)) {
            instance.broadcastSystemMessage(message, bypassHiddenChat);
        }
    }

    /**
     * Every broadcastAll call inside the join routine passes through here, so each such packet is
     * withheld for a hidden player.
     */
    @Redirect(method = "placeNewPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;broadcastAll(Lnet/minecraft/network/protocol/Packet;)V"), remap = false)
    private void server_utilities$suppressTabBroadcast(PlayerList instance, Packet<?> packet) {
        if (!shouldHide(this.server_utilities$joiningPlayer)) {
            instance.broadcastAll(packet);
        }
    }

    @Inject(method = "placeNewPlayer", at = @At("RETURN"), remap = false)
    private void server_utilities$clearPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie, CallbackInfo ci) {
        // With the field back to null, shouldHide returns false until the next join sets it again.
        this.server_utilities$joiningPlayer = null;
    }

    // Hide the join while login is enabled and the player has not yet logged in or registered
    private static boolean shouldHide(ServerPlayer player) {
        if (player == null) return false;
        // The config value is read on each call, so changing it affects the next join.
        if (!ServerUtilitiesConfig.SERVER.loginEnabled.get()) return false;
        return AccountManager.needsLogin(player) || AccountManager.needsRegister(player);
    }
}
