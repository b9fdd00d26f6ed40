/*
 * Handles teleport requests between players. A sender stores a request under the target's UUID,
 * and the target then accepts or denies it. Accepting starts a stand-still countdown that a
 * per-tick server handler advances until the teleport happens or is cancelled. State lives in
 * three static concurrent collections: pending requests keyed by target, players who have locked
 * requests, and running stand-still sessions keyed by the player who must stay still.
 * removeRequestsForPlayer clears the requests and session tied to one player.
 */
package cn.lanvovik.server_utilities.manager;

import cn.lanvovik.server_utilities.ServerUtilities;
import cn.lanvovik.server_utilities.config.ServerUtilitiesConfig;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = ServerUtilities.MODID)
public class TpaManager {

    /**
     * Keyed by the target's UUID, so each target holds at most one stored request; sendRequest
     * refuses a new one while an entry for that target exists, expired or not.
     */
    private static final Map<UUID, TpaRequest> PENDING_REQUESTS = new ConcurrentHashMap<>();

    /**
     * Players in this set can neither send nor receive requests; only toggleLock changes
     * membership.
     */
    private static final Set<UUID> TPA_LOCKED = ConcurrentHashMap.newKeySet();

    /**
     * Expired requests are purged every 20 server ticks rather than on every tick.
     */
    private static final long CLEANUP_INTERVAL_TICKS = 20L;
    /**
     * Read and advanced only by onServerTick.
     */
    private static long tickCounter = 0L;

    /**
     * Read from config on every call, so a changed timeout also applies to requests already
     * stored.
     */
    private static long getTimeoutMs() {
        return ServerUtilitiesConfig.SERVER.tpaTimeoutMs.get();
    }

    public enum RequestType { TPA, TPA_HERE }

    /**
     * Holds one request. Its timestamp is wall-clock milliseconds taken at construction.
     */
    public static class TpaRequest {
        private final UUID senderId;
        private final String senderName;
        private final UUID targetId;
        private final RequestType type;
        private final long timestamp;

        public TpaRequest(UUID senderId, String senderName, UUID targetId, RequestType type) {
            this.senderId = senderId;
            this.senderName = senderName;
            this.targetId = targetId;
            this.type = type;
            this.timestamp = System.currentTimeMillis();
        }

        public UUID getSenderId() { return senderId; }
        public String getSenderName() { return senderName; }
        public UUID getTargetId() { return targetId; }
        public RequestType getType() { return type; }
        public long getTimestamp() { return timestamp; }
        /**
         * Expiry is strict: with a 60000 ms timeout, a request 60000 ms old is still valid and one
         * 60001 ms old is expired.
         */
        public boolean isExpired() { return System.currentTimeMillis() - timestamp > getTimeoutMs(); }
    }

    /**
     * Countdown state for one accepted request. acceptRequest always passes the same player as
     * stand-still and teleporting player, and the original sender as cost player. The boss bar is
     * shown only to the stand-still player.
     */
    private static class TpaStandStillSession {
        final UUID standStillPlayerId;
        final UUID teleportingPlayerId;
        final UUID destinationPlayerId;
        final UUID costPlayerId;
        final int totalStandTicks;

        /**
         * stillTicks counts consecutive unmoving ticks, and remainingTicks counts down while the
         * player moves. lastX/Y/Z hold the previous tick's position, and wasStoodStill records
         * whether the previous tick was still.
         */
        int stillTicks;
        int remainingTicks;
        double lastX, lastY, lastZ;
        boolean wasStoodStill;

        final ServerBossEvent bossBar;
        final int experienceCost;

        TpaStandStillSession(ServerPlayer standStillPlayer, ServerPlayer teleportingPlayer,
                              ServerPlayer destinationPlayer, ServerPlayer costPlayer, int totalStandTicks, int experienceCost) {
            this.standStillPlayerId = standStillPlayer.getUUID();
            this.teleportingPlayerId = teleportingPlayer.getUUID();
            this.destinationPlayerId = destinationPlayer.getUUID();
            this.costPlayerId = costPlayer.getUUID();
            this.totalStandTicks = totalStandTicks;
            this.stillTicks = 0;
            this.remainingTicks = totalStandTicks;
            this.lastX = standStillPlayer.getX();
            this.lastY = standStillPlayer.getY();
            this.lastZ = standStillPlayer.getZ();
            this.wasStoodStill = false;
            this.experienceCost = experienceCost;
            // The title shows whole seconds by integer division; for example, 110 ticks shows as
            // 5s.
            this.bossBar = new ServerBossEvent(
                    Component.literal("§e剩余时间 " + (remainingTicks / 20) + "s"),
                    BossEvent.BossBarColor.YELLOW,
                    BossEvent.BossBarOverlay.PROGRESS
            );
            this.bossBar.setProgress(1.0f);
            this.bossBar.addPlayer(standStillPlayer);
        }
    }

    private static final Map<UUID, TpaStandStillSession> STAND_STILL_SESSIONS = new ConcurrentHashMap<>();

    /**
     * Returns the new state: true when the player is now locked, false when just unlocked.
     */
    public static boolean toggleLock(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (TPA_LOCKED.contains(playerId)) {
            TPA_LOCKED.remove(playerId);
            player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaUnlockedMessage.get()));
            return false;
        } else {
            TPA_LOCKED.add(playerId);
            player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaLockedMessage.get()));
            return true;
        }
    }

    public static boolean isLocked(UUID playerId) {
        return TPA_LOCKED.contains(playerId);
    }

    /**
     * Checks run in a fixed order: feature disabled, sender locked, target locked, target already
     * holding a request, self-target, then level cost. Only the first failing check is reported to
     * the sender.
     */
    public static boolean sendRequest(ServerPlayer sender, ServerPlayer target, RequestType type) {
        if (!ServerUtilitiesConfig.SERVER.tpaEnabled.get()) {
            sender.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaDisabledMessage.get()));
            return false;
        }

        UUID senderId = sender.getUUID();
        UUID targetId = target.getUUID();

        if (TPA_LOCKED.contains(senderId)) {
            sender.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaSelfLockedMessage.get()));
            return false;
        }
        if (TPA_LOCKED.contains(targetId)) {
            sender.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaTargetLockedMessage.get()));
            return false;
        }
        if (PENDING_REQUESTS.containsKey(targetId)) {
            sender.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaPendingMessage.get()));
            return false;
        }
        if (senderId.equals(targetId)) {
            sender.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaSelfMessage.get()));
            return false;
        }

        // This is an early check against the sender's levels. acceptRequest recomputes the cost
        // from positions at that time. Distance and the dimension test are symmetric, so the
        // argument order used here gives the same value as acceptRequest's order for either
        // request type.
        if (ServerUtilitiesConfig.SERVER.tpaLevelCostEnabled.get()) {
            int cost = calculateCost(sender, target);
            if (cost > 0 && sender.experienceLevel < cost) {
                sender.sendSystemMessage(Component.literal(
                        ServerUtilitiesConfig.SERVER.tpaNotEnoughLevelsMessage.get()
                                .replace("{cost}", String.valueOf(cost))
                                .replace("{have}", String.valueOf(sender.experienceLevel))
                ));
                return false;
            }
        }

        TpaRequest request = new TpaRequest(senderId, sender.getName().getString(), targetId, type);
        PENDING_REQUESTS.put(targetId, request);

        // The action text is phrased from the target's point of view and fills the {action}
        // placeholder.
        String action = type == RequestType.TPA ? "传送到你身边" : "邀请你传送到TA身边";
        target.sendSystemMessage(Component.literal(
                ServerUtilitiesConfig.SERVER.tpaReceivedMessage.get()
                        .replace("{name}", sender.getName().getString())
                        .replace("{action}", action)
        ));
        target.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaReceivedHint.get()));
        sender.sendSystemMessage(Component.literal(
                ServerUtilitiesConfig.SERVER.tpaSentMessage.get()
                        .replace("{name}", target.getName().getString())
        ));

        return true;
    }

    /**
     * The request is removed before any check, so an expired request or an offline sender still
     * uses it up.
     */
    public static boolean acceptRequest(ServerPlayer player) {
        TpaRequest request = PENDING_REQUESTS.remove(player.getUUID());
        if (request == null) {
            player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaNoRequestMessage.get()));
            return false;
        }
        if (request.isExpired()) {
            player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaExpiredMessage.get()));
            return false;
        }

        ServerPlayer sender = player.server.getPlayerList().getPlayer(request.getSenderId());
        if (sender == null) {
            player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaSenderOfflineMessage.get()));
            return false;
        }

        // For TPA the sender stands still and moves to the accepting player. For TPA_HERE the
        // accepting player stands still and moves to the sender. In both cases the sender pays.
        ServerPlayer standStillPlayer, teleportingPlayer, destinationPlayer;
        if (request.getType() == RequestType.TPA) {
            standStillPlayer = sender;
            teleportingPlayer = sender;
            destinationPlayer = player;
        } else {
            standStillPlayer = player;
            teleportingPlayer = player;
            destinationPlayer = sender;
        }

        // The cost is checked against the sender, as the payer. sendNotEnoughLevels tells the
        // sender and the accepting player, since the two always differ here.
        int cost = calculateCost(teleportingPlayer, destinationPlayer);
        if (cost > 0 && sender.experienceLevel < cost) {
            sendNotEnoughLevels(sender, player, cost);
            return false;
        }

        // For example, a config of 100 ticks is announced as 5 seconds.
        int standTicks = ServerUtilitiesConfig.SERVER.standStillDurationTicks.get();
        TpaStandStillSession session = new TpaStandStillSession(
                standStillPlayer, teleportingPlayer, destinationPlayer, sender, standTicks, cost);
        // A session this player already runs is ended first, so its boss bar does not stay behind.
        cancelStandStillSession(standStillPlayer.getUUID());
        // Keyed by the stand-still player, so each player runs at most one session.
        STAND_STILL_SESSIONS.put(standStillPlayer.getUUID(), session);

        int seconds = standTicks / 20;
        standStillPlayer.sendSystemMessage(Component.literal(
                ServerUtilitiesConfig.SERVER.tpaStandStillStartMessage.get()
                        .replace("{duration}", String.valueOf(seconds))
        ));

        // The sender always hears the cost. For TPA_HERE the teleporting player is the accepting
        // player and hears it too.
        if (cost > 0) {
            String costMsg = "§7将消耗 §e" + cost + " §7级经验值";
            sender.sendSystemMessage(Component.literal(costMsg));
            if (teleportingPlayer != sender) {
                teleportingPlayer.sendSystemMessage(Component.literal(costMsg));
            }
        }

        return true;
    }

    /**
     * Removes the request whether or not it has expired. The sender is told only if still online;
     * the denying player is always told.
     */
    public static boolean denyRequest(ServerPlayer player) {
        TpaRequest request = PENDING_REQUESTS.remove(player.getUUID());
        if (request == null) {
            player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaNoRequestMessage.get()));
            return false;
        }

        ServerPlayer sender = player.server.getPlayerList().getPlayer(request.getSenderId());
        if (sender != null) {
            sender.sendSystemMessage(Component.literal(
                    ServerUtilitiesConfig.SERVER.tpaDenySenderMessage.get()
                            .replace("{name}", player.getName().getString())
            ));
        }
        player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaDenyReceiverMessage.get()));

        return true;
    }

    /**
     * Returns 0 when costs are disabled. Otherwise the cost is max(minimum, floor(distance /
     * divisor)), plus the cross-dimension surcharge when the dimensions differ. Raw coordinates
     * are compared even across dimensions. Example: a distance of 1050 with divisor 100, minimum 1
     * and surcharge 5 gives max(1, 10) = 10 in the same dimension, or 15 across dimensions.
     */
    private static int calculateCost(ServerPlayer teleportingPlayer, ServerPlayer destinationPlayer) {
        if (!ServerUtilitiesConfig.SERVER.tpaLevelCostEnabled.get()) {
            return 0;
        }

        double dx = teleportingPlayer.getX() - destinationPlayer.getX();
        double dy = teleportingPlayer.getY() - destinationPlayer.getY();
        double dz = teleportingPlayer.getZ() - destinationPlayer.getZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        boolean sameDimension = teleportingPlayer.level().dimension().location()
                .equals(destinationPlayer.level().dimension().location());

        int minCost = ServerUtilitiesConfig.SERVER.tpaLevelCostMinimum.get();
        int divisor = ServerUtilitiesConfig.SERVER.tpaLevelCostDivisor.get();
        int crossDim = ServerUtilitiesConfig.SERVER.tpaLevelCostCrossDimension.get();

        int cost = Math.max(minCost, (int) (distance / divisor));
        if (!sameDimension) {
            cost += crossDim;
        }
        return cost;
    }

    /**
     * Levels are taken before the move. teleportTo is given the destination's level, so a
     * cross-dimension destination is handled by the same call.
     */
    private static void completeTeleport(ServerPlayer standStillPlayer, ServerPlayer teleportingPlayer,
                                          ServerPlayer destinationPlayer, ServerPlayer costPlayer, int cost) {
        costPlayer.giveExperienceLevels(-cost);

        ServerLevel targetLevel = destinationPlayer.serverLevel();
        teleportingPlayer.teleportTo(targetLevel,
                destinationPlayer.getX(), destinationPlayer.getY(), destinationPlayer.getZ(),
                destinationPlayer.getYRot(), destinationPlayer.getXRot());

        String teleportMsg = ServerUtilitiesConfig.SERVER.tpaTeleportedMessage.get()
                .replace("{name}", destinationPlayer.getName().getString());
        teleportingPlayer.sendSystemMessage(Component.literal(teleportMsg));
        destinationPlayer.sendSystemMessage(Component.literal("§a" + teleportingPlayer.getName().getString() + " §a已传送至你身边"));
    }

    // The payer is told what they lack and the other player, unless it is the payer, that the
    // payer is short.
    private static void sendNotEnoughLevels(ServerPlayer payer, ServerPlayer other, int cost) {
        String costText = String.valueOf(cost), have = String.valueOf(payer.experienceLevel);
        payer.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaNotEnoughLevelsMessage.get()
                .replace("{cost}", costText).replace("{have}", have)));
        if (other != payer) {
            other.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.tpaReceiverNotEnoughLevelsMessage.get()
                    .replace("{cost}", costText).replace("{have}", have)));
        }
    }

    /**
     * Removing the session and hiding its bar together keeps the bar from staying on screen. It
     * does nothing when the player has no session.
     */
    private static void cancelStandStillSession(UUID playerId) {
        TpaStandStillSession session = STAND_STILL_SESSIONS.remove(playerId);
        if (session != null) {
            session.bossBar.removeAllPlayers();
            session.bossBar.setVisible(false);
        }
    }

    /**
     * Clears the request addressed to this player, every request this player sent, and a session
     * in which this player must stand still. Sessions where this player is only the destination or
     * payer are left to onServerTick, which cancels them at completion.
     */
    public static void removeRequestsForPlayer(UUID playerId) {
        PENDING_REQUESTS.remove(playerId);
        PENDING_REQUESTS.values().removeIf(r -> r.getSenderId().equals(playerId));
        cancelStandStillSession(playerId);
    }

    /**
     * Runs after every server tick.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Expired requests are purged once every CLEANUP_INTERVAL_TICKS ticks, so acceptRequest
        // must also check expiry itself.
        tickCounter++;
        if (tickCounter % CLEANUP_INTERVAL_TICKS == 0) {
            PENDING_REQUESTS.values().removeIf(TpaRequest::isExpired);
        }

        // The predicate returns true to drop a session; every path that returns true also hides
        // that session's boss bar.
        STAND_STILL_SESSIONS.values().removeIf(session -> {
            ServerPlayer standStillPlayer = event.getServer().getPlayerList().getPlayer(session.standStillPlayerId);
            if (standStillPlayer == null) {
                session.bossBar.removeAllPlayers();
                session.bossBar.setVisible(false);
                return true;
            }

            ServerPlayer teleportingPlayer = event.getServer().getPlayerList().getPlayer(session.teleportingPlayerId);
            if (teleportingPlayer == null) {
                session.bossBar.removeAllPlayers();
                session.bossBar.setVisible(false);
                return true;
            }

            double dx = standStillPlayer.getX() - session.lastX;
            double dy = standStillPlayer.getY() - session.lastY;
            double dz = standStillPlayer.getZ() - session.lastZ;
            // The threshold is a squared distance, so movement of more than 0.1 blocks since the
            // last tick counts as moving.
            boolean moved = (dx * dx + dy * dy + dz * dz) > 0.01;

            // Moving right after standing still resets the countdown to full; otherwise each
            // moving tick costs one tick of the allowance. For example, with 100 total ticks,
            // moving on every tick from the start cancels the session on the 100th tick. Any move
            // also restarts the still count at zero.
            if (moved) {
                session.stillTicks = 0;
                if (session.wasStoodStill) {
                    session.remainingTicks = session.totalStandTicks;
                } else {
                    session.remainingTicks--;
                }
                session.wasStoodStill = false;
                session.bossBar.setColor(BossEvent.BossBarColor.YELLOW);
                session.bossBar.setName(Component.literal("§e剩余时间 " + Math.max(0, session.remainingTicks / 20) + "s"));
                session.bossBar.setProgress(Math.max(0.0f, (float) session.remainingTicks / session.totalStandTicks));
                // The allowance has run out, so the player is told and the session ends without a
                // teleport.
                if (session.remainingTicks <= 0) {
                    standStillPlayer.sendSystemMessage(Component.literal(
                            ServerUtilitiesConfig.SERVER.tpaStandStillMoveMessage.get()));
                    session.bossBar.removeAllPlayers();
                    session.bossBar.setVisible(false);
                    return true;
                }
            } else {
                // Example: at stillTicks 45 of 100 the bar reads 2s/5s with progress 0.45.
                session.stillTicks++;
                // The colour changes only on the first still tick after moving, not on every still
                // tick.
                if (!session.wasStoodStill) {
                    session.wasStoodStill = true;
                    session.bossBar.setColor(BossEvent.BossBarColor.GREEN);
                }
                session.bossBar.setName(Component.literal("§a站立中 " + (Math.min(session.totalStandTicks, session.stillTicks) / 20) + "s/" + (session.totalStandTicks / 20) + "s"));
                session.bossBar.setProgress(Math.min(1.0f, (float) session.stillTicks / session.totalStandTicks));
                // The bar is hidden before the online and level checks, so each outcome below ends
                // the session with no bar left.
                if (session.stillTicks >= session.totalStandTicks) {
                    session.bossBar.removeAllPlayers();
                    session.bossBar.setVisible(false);
                    ServerPlayer destinationPlayer = event.getServer().getPlayerList().getPlayer(session.destinationPlayerId);
                    if (destinationPlayer == null) {
                        standStillPlayer.sendSystemMessage(Component.literal("§c目标玩家已离线"));
                        return true;
                    }
                    ServerPlayer costPlayer = event.getServer().getPlayerList().getPlayer(session.costPlayerId);
                    if (costPlayer == null) {
                        standStillPlayer.sendSystemMessage(Component.literal("§c发起者已离线，传送取消"));
                        return true;
                    }
                    // The payer may have spent levels during the countdown.
                    if (costPlayer.experienceLevel < session.experienceCost) {
                        sendNotEnoughLevels(costPlayer, standStillPlayer, session.experienceCost);
                        return true;
                    }
                    completeTeleport(standStillPlayer, teleportingPlayer, destinationPlayer, costPlayer, session.experienceCost);
                    return true;
                }
            }
            // The position is saved only while the session goes on, so the next tick measures
            // movement against this tick's position.
            session.lastX = standStillPlayer.getX();
            session.lastY = standStillPlayer.getY();
            session.lastZ = standStillPlayer.getZ();
            return false;
        });
    }
}
