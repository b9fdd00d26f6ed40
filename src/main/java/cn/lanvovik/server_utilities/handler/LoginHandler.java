/*
 * Locks players who must register or log in, and lifts the lock again. On login, AccountManager
 * backs up, clears and records the player, who is then moved to (0.5, 512, 0.5) in the overworld,
 * given effects, titles and a countdown boss bar, and hidden from the other players' tab lists.
 * Each server tick pins locked players in place, refreshes the reminders and kicks anyone whose
 * countdown runs out, while chat and every command except the account ones are refused.
 * unlockPlayer undoes this state, and all four maps are keyed by player name and cleared on
 * logout.
 */
package cn.lanvovik.server_utilities.handler;

import cn.lanvovik.server_utilities.ServerUtilities;
import cn.lanvovik.server_utilities.config.ServerUtilitiesConfig;
import cn.lanvovik.server_utilities.manager.AccountManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = ServerUtilities.MODID)
public class LoginHandler {

    /**
     * Effects that lockPlayer recorded for each name; unlockPlayer removes exactly these from the
     * player.
     */
    private static final Map<String, Set<Holder<MobEffect>>> ADDED_EFFECTS = new ConcurrentHashMap<>();
    /**
     * Yaw then pitch, captured at lock time and reapplied by every tick's teleport so the view
     * stays fixed.
     */
    private static final Map<String, float[]> LOCKED_ROTATION = new ConcurrentHashMap<>();
    private static final Map<String, ServerBossEvent> BOSS_BARS = new ConcurrentHashMap<>();
    /**
     * Server tick count when the lock began; the countdown is measured from it, and a locked name
     * missing here gets no boss bar update and no timeout kick.
     */
    private static final Map<String, Integer> LOCK_START_TICK = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (!ServerUtilitiesConfig.SERVER.loginEnabled.get())
            return;

        // Registration is checked first, so a player who needs both is locked in register mode and
        // sees the register title and action bar.
        if (AccountManager.needsRegister(player)) {
            lockPlayer(player, true);
        } else if (AccountManager.needsLogin(player)) {
            lockPlayer(player, false);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        String name = player.getName().getString();

        // Runs whether or not the player was locked or login is enabled; removing a name that was
        // never stored leaves the maps as they were.
        AccountManager.cleanup(name);
        ADDED_EFFECTS.remove(name);
        LOCKED_ROTATION.remove(name);

        // Cleanup boss bar to prevent stale entries
        ServerBossEvent bossBar = BOSS_BARS.remove(name);
        if (bossBar != null) {
            bossBar.removeAllPlayers();
            bossBar.setVisible(false);
        }
        LOCK_START_TICK.remove(name);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!ServerUtilitiesConfig.SERVER.loginEnabled.get())
            return;

        int interval = ServerUtilitiesConfig.SERVER.loginReminderIntervalTicks.get();
        String reminderMsg = ServerUtilitiesConfig.SERVER.loginReminderChatMessage.get();
        int totalSec = ServerUtilitiesConfig.SERVER.loginTimeoutSeconds.get();
        int currentTick = event.getServer().getTickCount();

        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            String name = player.getName().getString();
            if (!AccountManager.isLocked(name))
                continue;

            // Keep the player pinned at the lock position with the locked rotation
            float[] rot = LOCKED_ROTATION.get(name);
            if (rot != null) {
                // Teleports within the player's current level on every tick, so any movement is
                // undone at once, and the lock-time rotation overrides wherever the player turned.
                player.teleportTo(player.serverLevel(), 0.5, 512, 0.5, rot[0], rot[1]);
            } else {
                player.teleportTo(player.serverLevel(), 0.5, 512, 0.5, player.getYRot(), player.getXRot());
            }
            // Gravity and flight are switched off so the player hangs in place between teleports;
            // onUpdateAbilities sends the changed abilities to the client.
            player.setNoGravity(true);
            player.getAbilities().flying = false;
            player.getAbilities().mayfly = false;
            player.onUpdateAbilities();

            // Chat reminder
            if (currentTick % interval == 0) {
                player.sendSystemMessage(Component.literal(reminderMsg));
            }

            // Refresh title every 4 seconds
            if (currentTick % 80 == 0) {
                boolean isRegister = AccountManager.needsRegister(player);
                String titleText = isRegister ? ServerUtilitiesConfig.SERVER.registerTitle.get()
                        : ServerUtilitiesConfig.SERVER.loginTitle.get();
                String actionBarText = isRegister ? ServerUtilitiesConfig.SERVER.registerActionBar.get()
                        : ServerUtilitiesConfig.SERVER.loginActionBar.get();

                player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
                player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(titleText)));
                player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("")));
                player.connection
                        .send(new ClientboundSetActionBarTextPacket(Component.literal(actionBarText)));
            }

            // Update boss bar
            Integer startTick = LOCK_START_TICK.get(name);
            if (startTick != null) {
                // Example: totalSec 60 with 250 ticks elapsed gives remainingTicks 1200 - 250 =
                // 950 and remainingSec 47 (integer division), so the bar shows 47/60 ≈ 0.78; the
                // max stops the remainder at 0 after the deadline.
                int elapsedTicks = currentTick - startTick;
                int remainingTicks = Math.max(0, (totalSec * 20) - elapsedTicks);
                int remainingSec = remainingTicks / 20;

                ServerBossEvent bossBar = BOSS_BARS.get(name);
                if (bossBar != null) {
                    // A totalSec of 0 would divide by zero, so the bar then shows empty; the clamp
                    // keeps progress within 0 to 1.
                    float progress = totalSec > 0 ? (float) remainingSec / totalSec : 0;
                    bossBar.setProgress(Math.max(0.0f, Math.min(1.0f, progress)));
                    bossBar.setName(Component.literal(
                            ServerUtilitiesConfig.SERVER.loginBossbarFormat.get()
                                    .replace("{remaining}", String.valueOf(remainingSec))
                                    .replace("{total}", String.valueOf(totalSec))));
                }

                // Checked every tick, so the kick comes as soon as elapsed reaches totalSec * 20
                // ticks.
                if (remainingTicks <= 0) {
                    player.connection.disconnect(Component.literal("\u00a7c\u767b\u5f55\u8d85\u65f6"));
                }
            }
        }
    }

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        if (!ServerUtilitiesConfig.SERVER.loginEnabled.get())
            return;

        // Only player sources are checked, so the console and command blocks pass through
        // untouched.
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        if (!source.isPlayer())
            return;

        ServerPlayer player = source.getPlayer();
        String name = player.getName().getString();
        if (!AccountManager.isLocked(name))
            return;

        // The root is the text before the first space, matched exactly and case-sensitively:
        // "login abc" passes as "login", while "Login" or "loginx" is cancelled.
        String cmd = event.getParseResults().getReader().getString();
        int space = cmd.indexOf(' ');
        String root = space < 0 ? cmd : cmd.substring(0, space);
        if (root.equals("login") || root.equals("register") || root.equals("logout") || root.equals("l")
                || root.equals("reg")) {
            return;
        }

        // Cancelling stops the command from running; the player is told why instead.
        event.setCanceled(true);
        player.sendSystemMessage(
                Component.literal(ServerUtilitiesConfig.SERVER.loginBlockedMessage.get()));
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        if (!ServerUtilitiesConfig.SERVER.loginEnabled.get())
            return;

        ServerPlayer player = event.getPlayer();
        String name = player.getName().getString();
        if (!AccountManager.isLocked(name))
            return;

        // Cancelling keeps the message from reaching other players.
        event.setCanceled(true);
        player.sendSystemMessage(
                Component.literal(ServerUtilitiesConfig.SERVER.loginBlockedMessage.get()));
    }

    private static void lockPlayer(ServerPlayer player, boolean isRegister) {
        String name = player.getName().getString();

        // The backup is taken only once per name, so a second lock while a backup still exists
        // keeps the first one instead of replacing it with the cleared inventory and the lock
        // position.
        if (!AccountManager.hasBackup(name)) {
            AccountManager.backupPlayer(player);
            AccountManager.clearInventory(player);
            AccountManager.savePosition(player);
        }

        // Always TP to overworld sky (0.5, 512, 0.5)
        ServerLevel level = player.server.getLevel(Level.OVERWORLD);
        // Without an overworld the player stays where they are here, and the tick loop then pins
        // them at the same coordinates in their current level.
        if (level != null) {
            player.teleportTo(level, 0.5, 512, 0.5, player.getYRot(), player.getXRot());
        }

        // Set title
        String titleText = isRegister ? ServerUtilitiesConfig.SERVER.registerTitle.get()
                : ServerUtilitiesConfig.SERVER.loginTitle.get();
        String actionBarText = isRegister ? ServerUtilitiesConfig.SERVER.registerActionBar.get()
                : ServerUtilitiesConfig.SERVER.loginActionBar.get();

        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(titleText)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("")));
        player.connection.send(new ClientboundSetActionBarTextPacket(Component.literal(actionBarText)));

        // Remember locked rotation
        LOCKED_ROTATION.put(name, new float[] { player.getYRot(), player.getXRot() });

        // Record lock start tick and create/update boss bar
        LOCK_START_TICK.put(name, player.server.getTickCount());

        // An earlier bar for this name is detached from its viewers before it is replaced, so the
        // client does not keep showing two countdowns.
        ServerBossEvent bossBar = BOSS_BARS.get(name);
        if (bossBar != null) {
            bossBar.removeAllPlayers();
        }
        int totalSec = ServerUtilitiesConfig.SERVER.loginTimeoutSeconds.get();
        // The new bar starts full, with totalSec filled in for both placeholders.
        bossBar = new ServerBossEvent(
                Component.literal(
                        ServerUtilitiesConfig.SERVER.loginBossbarFormat.get()
                                .replace("{remaining}", String.valueOf(totalSec))
                                .replace("{total}", String.valueOf(totalSec))),
                BossEvent.BossBarColor.YELLOW,
                BossEvent.BossBarOverlay.PROGRESS);
        bossBar.setProgress(1.0f);
        bossBar.addPlayer(player);
        BOSS_BARS.put(name, bossBar);

        // Apply locked effects
        Set<Holder<MobEffect>> added = new HashSet<>();
        // Each effect lasts as long as the timeout; resistance amplifier 4 is level V, and the two
        // trailing false flags turn off ambient display and particles.
        int timeoutTicks = ServerUtilitiesConfig.SERVER.loginTimeoutSeconds.get() * 20;

        if (!player.hasEffect(MobEffects.BLINDNESS)) {
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, timeoutTicks, 0, false, false));
        }
        // Each effect is recorded even when the player already had it and nothing was added, so
        // unlockPlayer removes all three either way.
        added.add(MobEffects.BLINDNESS);

        if (!player.hasEffect(MobEffects.DAMAGE_RESISTANCE)) {
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, timeoutTicks, 4, false, false));
        }
        added.add(MobEffects.DAMAGE_RESISTANCE);

        if (!player.hasEffect(MobEffects.INVISIBILITY)) {
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, timeoutTicks, 0, false, false));
        }
        added.add(MobEffects.INVISIBILITY);

        ADDED_EFFECTS.put(name, added);

        // Hide from tab list
        player.server.getPlayerList().getPlayers().stream()
                .filter(p -> !p.getUUID().equals(player.getUUID()))
                .forEach(p -> p.connection
                        .send(new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID()))));
    }

    /**
     * Undoes lockPlayer in order: boss bar, countdown, position, inventory, abilities, effects,
     * rotation, then the tab list. For a player who was never locked, the removals find nothing,
     * but abilities are still reset and the player is still broadcast to the tab list.
     */
    public static void unlockPlayer(ServerPlayer player) {
        String name = player.getName().getString();

        // Remove boss bar
        ServerBossEvent bossBar = BOSS_BARS.remove(name);
        if (bossBar != null) {
            bossBar.removeAllPlayers();
            bossBar.setVisible(false);
        }
        // Clean up lock start tick
        LOCK_START_TICK.remove(name);

        // Restore saved position
        AccountManager.SavedPosition pos = AccountManager.removeSavedPosition(name);
        if (pos != null) {
            ServerLevel level = player.server.getLevel(Level.OVERWORLD);
            // The saved dimension is compared as an id string, and a match goes straight back to
            // the overworld.
            if (level != null && level.dimension().location().toString().equals(pos.dimension)) {
                player.teleportTo(level, pos.x, pos.y, pos.z, pos.yaw, pos.pitch);
            } else {
                // Use the saved dimension if it still exists, otherwise the overworld or the current level
                ResourceLocation dimensionId = pos.dimension != null ? ResourceLocation.tryParse(pos.dimension) : null;
                ServerLevel savedLevel = dimensionId != null
                        ? player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimensionId))
                        : null;
                ServerLevel fallback = level != null ? level : player.serverLevel();
                player.teleportTo(savedLevel != null ? savedLevel : fallback, pos.x, pos.y, pos.z, pos.yaw, pos.pitch);
            }
        }

        // Restore inventory
        AccountManager.PlayerBackup backup = AccountManager.removeBackup(name);
        // Without a backup the player keeps whatever inventory they have now.
        if (backup != null) {
            backup.restore(player);
        }

        // Cleanup abilities
        player.setNoGravity(false);
        player.getAbilities().flying = false;
        // mayfly follows instabuild, so creative players get flight back and everyone else is left
        // unable to fly.
        player.getAbilities().mayfly = player.getAbilities().instabuild;
        player.onUpdateAbilities();

        // Cleanup effects
        Set<Holder<MobEffect>> added = ADDED_EFFECTS.remove(name);
        // Only the effects recorded at lock time are removed; other effects the player has stay.
        if (added != null) {
            for (Holder<MobEffect> effect : added) {
                player.removeEffect(effect);
            }
        }
        LOCKED_ROTATION.remove(name);

        // Re-show to tab list
        player.server.getPlayerList().broadcastAll(
                ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
    }
}
