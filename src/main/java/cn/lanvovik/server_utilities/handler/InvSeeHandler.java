package cn.lanvovik.server_utilities.handler;

import cn.lanvovik.server_utilities.ServerUtilities;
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
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Sessions are tracked here and written back from the server tick, when the viewer opens another
 * view or when the viewer leaves; nothing reacts to the menu closing directly.
 */
@EventBusSubscriber(modid = ServerUtilities.MODID)
public class InvSeeHandler {

    /**
     * Tracks which player has which target's inventory snapshot open.
     */
    private record InvSeeSession(
            Container container,
            UUID targetUuid,
            String targetName,
            boolean isEnderChest,
            // what the container held when it opened, to tell which slots the viewer changed
            Container original) {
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

        // A replaced session is written back first, because the tick loop never sees it again.
        endSession(OPEN_SESSIONS.remove(viewerUuid), viewer);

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
        OPEN_SESSIONS.put(viewerUuid, new InvSeeSession(container, targetUuid, targetName, false, copyOf(container)));
    }

    /**
     * Opens an editable copy of the target's ender chest inventory (27 slots) for the viewer.
     */
    public static void openEnderChest(ServerPlayer viewer, ServerPlayer target) {
        String targetName = target.getName().getString();
        UUID targetUuid = target.getUUID();
        UUID viewerUuid = viewer.getUUID();

        endSession(OPEN_SESSIONS.remove(viewerUuid), viewer);

        // 27 slots map one to one onto a three-row chest.
        SimpleContainer container = new SimpleContainer(27);
        for (int i = 0; i < 27; i++) {
            container.setItem(i, target.getEnderChestInventory().getItem(i).copy());
        }

        viewer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.threeRows(id, inv, container),
                Component.literal("\u00a75" + targetName + " \u7684\u672b\u5f71\u7bb1")));

        OPEN_SESSIONS.put(viewerUuid, new InvSeeSession(container, targetUuid, targetName, true, copyOf(container)));
    }

    /**
     * Opens a backpack container populated with the target's offline NBT inventory.
     */
    public static void openInventoryOffline(ServerPlayer viewer, MinecraftServer server,
                                            UUID targetUuid, String targetName) {
        UUID viewerUuid = viewer.getUUID();
        endSession(OPEN_SESSIONS.remove(viewerUuid), viewer);

        CompoundTag playerData = PlayerDataManager.loadPlayerData(server, targetUuid);

        SimpleContainer container = new SimpleContainer(54);
        // With no saved data the viewer sees an empty container.
        if (playerData != null) {
            PlayerDataManager.fillContainerFromNbtInventory(playerData, container, server.registryAccess());
        }

        viewer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.sixRows(id, inv, container),
                Component.literal("\u00a76" + targetName + " \u7684\u80cc\u5305 \u00a77(\u79bb\u7ebf)")));

        OPEN_SESSIONS.put(viewerUuid, new InvSeeSession(container, targetUuid, targetName, false, copyOf(container)));
    }

    /**
     * Opens an ender chest for the viewer using the target offline NBT ender items.
     */
    public static void openEnderChestOffline(ServerPlayer viewer, MinecraftServer server,
                                             UUID targetUuid, String targetName) {
        UUID viewerUuid = viewer.getUUID();
        endSession(OPEN_SESSIONS.remove(viewerUuid), viewer);

        CompoundTag playerData = PlayerDataManager.loadPlayerData(server, targetUuid);

        SimpleContainer container = new SimpleContainer(27);
        if (playerData != null) {
            PlayerDataManager.fillContainerFromNbtEnderItems(playerData, container, server.registryAccess());
        }

        viewer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.threeRows(id, inv, container),
                Component.literal("\u00a75" + targetName + " \u7684\u672b\u5f71\u7bb1 \u00a77(\u79bb\u7ebf)")));

        OPEN_SESSIONS.put(viewerUuid, new InvSeeSession(container, targetUuid, targetName, true, copyOf(container)));
    }

    // ── 保存回目标玩家 ────────────────────────────────────────────

    /**
     * A viewer who leaves with a view open has it written back before their own data is saved.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer viewer) {
            endSession(OPEN_SESSIONS.remove(viewer.getUUID()), viewer);
        }
    }

    private static void endSession(InvSeeSession session, ServerPlayer viewer) {
        if (session != null) {
            saveItemsBack(session, viewer.server, viewer);
        }
    }

    private static SimpleContainer copyOf(Container container) {
        SimpleContainer copy = new SimpleContainer(container.getContainerSize());
        for (int i = 0; i < container.getContainerSize(); i++) {
            copy.setItem(i, container.getItem(i).copy());
        }
        return copy;
    }

    private static boolean changed(InvSeeSession session, int slot) {
        return !ItemStack.matches(session.container.getItem(slot), session.original.getItem(slot));
    }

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
     * Layout must mirror openInventory: 0-35 main, 36-39 helmet to boots, 40 offhand. Only the
     * slots the viewer changed are written, so what the target gained or lost meanwhile stays. A
     * target online now receives copies into their live inventory; an offline one gets their data
     * file reloaded and rewritten.
     */
    private static void saveItemsBack(InvSeeSession session, MinecraftServer server, Player viewer) {
        ServerPlayer target = server.getPlayerList().getPlayer(session.targetUuid);
        if (target != null) {
            if (session.isEnderChest) {
                for (int i = 0; i < 27; i++) {
                    if (changed(session, i))
                        target.getEnderChestInventory().setItem(i, session.container.getItem(i).copy());
                }
            } else {
                // Write back hotbar + main inventory (0-35)
                for (int i = 0; i < 36; i++) {
                    if (changed(session, i))
                        target.getInventory().items.set(i, session.container.getItem(i).copy());
                }
                // Armour
                if (changed(session, 36))
                    target.getInventory().armor.set(3, session.container.getItem(36).copy());
                if (changed(session, 37))
                    target.getInventory().armor.set(2, session.container.getItem(37).copy());
                if (changed(session, 38))
                    target.getInventory().armor.set(1, session.container.getItem(38).copy());
                if (changed(session, 39))
                    target.getInventory().armor.set(0, session.container.getItem(39).copy());
                // Offhand
                if (changed(session, 40))
                    target.getInventory().offhand.set(0, session.container.getItem(40).copy());
            }
        } else {
            // Starts from the stored data so the rest of the file is written back as loaded; when
            // none loads there is no file to write, and the viewer gets back what they put in.
            CompoundTag playerData = PlayerDataManager.loadPlayerData(server, session.targetUuid);
            if (playerData == null) {
                for (int i = 0; i < Math.min(41, session.container.getContainerSize()); i++) {
                    if (changed(session, i))
                        viewer.getInventory().placeItemBackInInventory(session.container.getItem(i).copy());
                }
            } else {
                SimpleContainer stored = new SimpleContainer(session.container.getContainerSize());
                if (session.isEnderChest) {
                    PlayerDataManager.fillContainerFromNbtEnderItems(playerData, stored, server.registryAccess());
                } else {
                    PlayerDataManager.fillContainerFromNbtInventory(playerData, stored, server.registryAccess());
                }
                for (int i = 0; i < stored.getContainerSize(); i++) {
                    if (changed(session, i))
                        stored.setItem(i, session.container.getItem(i).copy());
                }

                if (session.isEnderChest) {
                    PlayerDataManager.saveContainerToNbtEnderItems(playerData, stored, server.registryAccess());
                } else {
                    PlayerDataManager.saveContainerToNbtInventory(playerData, stored, server.registryAccess());
                }

                PlayerDataManager.savePlayerData(server, session.targetUuid, playerData);
            }
        }
        // Slots 41-53 of the six-row chest stand for no inventory slot: what the viewer left there
        // goes back to them.
        for (int i = 41; i < session.container.getContainerSize(); i++) {
            viewer.getInventory().placeItemBackInInventory(session.container.getItem(i).copy());
        }
    }
}
