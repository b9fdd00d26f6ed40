package cn.lanvovik.server_utilities.handler;

import cn.lanvovik.server_utilities.manager.PlayerDataManager;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Sessions are tracked here and written back from the server tick; nothing reacts to the menu
 * closing directly.
 */
@EventBusSubscriber(modid = "server_utilities")
public class InvSeeHandler {

    /**
     * Tracks which player has which target's inventory snapshot open.
     */
    private record InvSeeSession(
            Container container,
            UUID targetUuid,
            String targetName,
            boolean isEnderChest,
            boolean targetOnline) {
    }

    // key = viewer UUID
    private static final Map<UUID, InvSeeSession> OPEN_SESSIONS = new ConcurrentHashMap<>();
    /**
     * Counts only ticks on which at least one session exists, so the first check after a session
     * opens can come up to 10 ticks later.
     */
    private static int tickCounter = 0;

    // ── 公共 API ──────────────────────────────────────────────────────────────

    /**
     * Opens an editable copy of the target's main inventory (36 slots + 4 armour + offhand) in a
     * six-row chest for the viewer; changes are written back once the menu is closed.
     */
    public static void openInventory(ServerPlayer viewer, ServerPlayer target) {
        String targetName = target.getName().getString();
        UUID targetUuid = target.getUUID();
        UUID viewerUuid = viewer.getUUID();

        // Removing first means a replaced session is dropped without being written back, because
        // the tick loop never sees it again.
        OPEN_SESSIONS.remove(viewerUuid); // discard any previous session of this viewer

        // Snapshot: 36 hotbar+main slots, 4 armour, 1 offhand → 41 of the 54 slots used (six rows)
        SimpleContainer container = new SimpleContainer(54);

        // Copy hotbar + main inventory (slots 0-35 in Minecraft inventory)
        for (int i = 0; i < 36; i++) {
            // Copies keep edits in the snapshot away from the live stacks until write-back.
            container.setItem(i, target.getInventory().items.get(i).copy());
        }
        // Armour slots (36-39 in virtual layout)
        container.setItem(36, target.getInventory().armor.get(3).copy()); // helmet
        container.setItem(37, target.getInventory().armor.get(2).copy()); // chestplate
        container.setItem(38, target.getInventory().armor.get(1).copy()); // leggings
        container.setItem(39, target.getInventory().armor.get(0).copy()); // boots
        // Offhand (slot 40)
        container.setItem(40, target.getInventory().offhand.get(0).copy());

        viewer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.sixRows(id, inv, container),
                Component.literal("\u00a76" + targetName + " \u7684\u80cc\u5305")));

        // The session holds the same container instance the menu displays; the tick loop detects
        // closing by identity with it.
        OPEN_SESSIONS.put(viewerUuid, new InvSeeSession(container, targetUuid, targetName, false, true));
    }

    /**
     * Opens an editable copy of the target's ender chest inventory (27 slots) for the viewer.
     */
    public static void openEnderChest(ServerPlayer viewer, ServerPlayer target) {
        String targetName = target.getName().getString();
        UUID targetUuid = target.getUUID();
        UUID viewerUuid = viewer.getUUID();

        OPEN_SESSIONS.remove(viewerUuid);

        // 27 slots map one to one onto a three-row chest.
        SimpleContainer container = new SimpleContainer(27);
        for (int i = 0; i < 27; i++) {
            container.setItem(i, target.getEnderChestInventory().getItem(i).copy());
        }

        viewer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.threeRows(id, inv, container),
                Component.literal("\u00a75" + targetName + " \u7684\u672b\u5f71\u7bb1")));

        OPEN_SESSIONS.put(viewerUuid, new InvSeeSession(container, targetUuid, targetName, true, true));
    }

    /**
     * Opens a backpack container populated with the target's offline NBT inventory.
     */
    public static void openInventoryOffline(ServerPlayer viewer, MinecraftServer server,
                                            UUID targetUuid, String targetName) {
        UUID viewerUuid = viewer.getUUID();
        OPEN_SESSIONS.remove(viewerUuid);

        CompoundTag playerData = PlayerDataManager.loadPlayerData(server, targetUuid);

        SimpleContainer container = new SimpleContainer(54);
        // With no saved data the viewer sees an empty container.
        if (playerData != null) {
            PlayerDataManager.fillContainerFromNbtInventory(playerData, container, server.registryAccess());
        }

        viewer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.sixRows(id, inv, container),
                Component.literal("\u00a76" + targetName + " \u7684\u80cc\u5305 \u00a77(\u79bb\u7ebf)")));

        OPEN_SESSIONS.put(viewerUuid, new InvSeeSession(container, targetUuid, targetName, false, false));
    }

    /**
     * Opens an ender chest for the viewer using the target offline NBT ender items.
     */
    public static void openEnderChestOffline(ServerPlayer viewer, MinecraftServer server,
                                             UUID targetUuid, String targetName) {
        UUID viewerUuid = viewer.getUUID();
        OPEN_SESSIONS.remove(viewerUuid);

        CompoundTag playerData = PlayerDataManager.loadPlayerData(server, targetUuid);

        SimpleContainer container = new SimpleContainer(27);
        if (playerData != null) {
            PlayerDataManager.fillContainerFromNbtEnderItems(playerData, container, server.registryAccess());
        }

        viewer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.threeRows(id, inv, container),
                Component.literal("\u00a75" + targetName + " \u7684\u672b\u5f71\u7bb1 \u00a77(\u79bb\u7ebf)")));

        OPEN_SESSIONS.put(viewerUuid, new InvSeeSession(container, targetUuid, targetName, true, false));
    }

    // ── 保存回目标玩家 ────────────────────────────────────────────

    /**
     * Every 10 server ticks, check whether any viewer's open container still matches
     * their session. When a viewer closes the menu, save the (possibly modified)
     * container back to the target player.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (OPEN_SESSIONS.isEmpty())
            return;
        tickCounter++;
        if (tickCounter % 10 != 0)
            return;

        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, InvSeeSession>> it = OPEN_SESSIONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, InvSeeSession> entry = it.next();
            UUID viewerUuid = entry.getKey();
            InvSeeSession session = entry.getValue();

            ServerPlayer viewer = server.getPlayerList().getPlayer(viewerUuid);
            if (viewer == null) {
                // Viewer disconnected — drop the session without saving
                it.remove();
                continue;
            }

            // A viewer counts as viewing only while their open menu is a ChestMenu wrapping this
            // exact container; opening any other menu counts as closing.
            boolean menuStillOpen = viewer.containerMenu instanceof ChestMenu chestMenu
                    && chestMenu.getContainer() == session.container;
            if (menuStillOpen)
                continue;

            // Menu has been closed — save changes back to target player
            saveItemsBack(session, server, viewer);
            // Removed right after saving, so each session is written back at most once.
            it.remove();
        }
    }

    /**
     * Layout must mirror openInventory: 0-35 main, 36-39 helmet to boots, 40 offhand. Online
     * targets receive copies into their live inventory; offline targets get their data file
     * reloaded and rewritten.
     */
    private static void saveItemsBack(InvSeeSession session, MinecraftServer server, Player viewer) {
        if (session.targetOnline) {
            ServerPlayer target = server.getPlayerList().getPlayer(session.targetUuid);
            // If the target has left since the snapshot was taken, the edits are not written
            // anywhere.
            if (target != null) {
                if (session.isEnderChest) {
                    for (int i = 0; i < 27; i++) {
                        target.getEnderChestInventory().setItem(i, session.container.getItem(i).copy());
                    }
                } else {
                    // Write back hotbar + main inventory (0-35)
                    for (int i = 0; i < 36; i++) {
                        target.getInventory().items.set(i, session.container.getItem(i).copy());
                    }
                    // Armour
                    target.getInventory().armor.set(3, session.container.getItem(36).copy());
                    target.getInventory().armor.set(2, session.container.getItem(37).copy());
                    target.getInventory().armor.set(1, session.container.getItem(38).copy());
                    target.getInventory().armor.set(0, session.container.getItem(39).copy());
                    // Offhand
                    target.getInventory().offhand.set(0, session.container.getItem(40).copy());
                }
            }
        } else {
            // Starts from the stored data so the rest of the file is written back as loaded; when
            // none loads, it starts from an empty tag.
            CompoundTag playerData = PlayerDataManager.loadPlayerData(server, session.targetUuid);
            if (playerData == null) {
                playerData = new CompoundTag();
            }

            if (session.isEnderChest) {
                PlayerDataManager.saveContainerToNbtEnderItems(playerData, session.container, server.registryAccess());
            } else {
                PlayerDataManager.saveContainerToNbtInventory(playerData, session.container, server.registryAccess());
            }

            PlayerDataManager.savePlayerData(server, session.targetUuid, playerData);
        }
    }
}
