/*
 * Through TpaManager, clears the teleport requests tied to each player who logs out, found by the
 * player's UUID rather than by their name.
 */
package cn.lanvovik.server_utilities.handler;

import cn.lanvovik.server_utilities.ServerUtilities;
import cn.lanvovik.server_utilities.manager.TpaManager;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = ServerUtilities.MODID)
public class TpaHandler {

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        TpaManager.removeRequestsForPlayer(player.getUUID());
    }
}
