/*
 * Reads and writes a player's save file directly in the world's player-data directory by UUID, and
 * converts the NBT "Inventory" and "EnderItems" lists to and from a flat Container. For the
 * inventory, container slots 0-35 are the main slots, 36-39 the armor slots with head first, and
 * 40 the offhand. The fill methods set only the slots present in the list, so slots the list does
 * not mention keep whatever the container already held. The save methods replace the whole list
 * and leave the tag's other keys alone.
 */
package cn.lanvovik.server_utilities.manager;

import cn.lanvovik.server_utilities.ServerUtilities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerDataManager {

    /**
     * Prefers "<uuid>.dat" and falls back to "<uuid>.dat_old"; returns null when neither exists or
     * reading fails. The data fixer runs only when DataVersion is stored as an int tag (NBT type
     * 3); otherwise the tag is returned as read.
     */
    public static CompoundTag loadPlayerData(MinecraftServer server, UUID uuid) {
        Path playerDataDir = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        Path playerFile = playerDataDir.resolve(uuid + ".dat");
        if (!Files.exists(playerFile)) {
            Path oldFile = playerDataDir.resolve(uuid + ".dat_old");
            if (!Files.exists(oldFile)) return null;
            playerFile = oldFile;
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(playerFile, NbtAccounter.unlimitedHeap());
            if (tag != null && tag.contains("DataVersion", 3)) {
                int version = tag.getInt("DataVersion");
                tag = DataFixTypes.PLAYER.updateToCurrentVersion(server.getFixerUpper(), tag, version);
            }
            return tag;
        } catch (IOException e) {
            ServerUtilities.LOGGER.error("Failed to load player data for {}", uuid, e);
            return null;
        }
    }

    /**
     * Stamps the current data version before writing, matching the upgrade done on load; only the
     * .dat file is written, and I/O errors are logged, not thrown.
     */
    public static void savePlayerData(MinecraftServer server, UUID uuid, CompoundTag data) {
        Path playerDataDir = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        Path playerFile = playerDataDir.resolve(uuid + ".dat");
        try {
            Files.createDirectories(playerDataDir);
            NbtUtils.addCurrentDataVersion(data);
            NbtIo.writeCompressed(data, playerFile);
        } catch (IOException e) {
            ServerUtilities.LOGGER.error("Failed to save player data for {}", uuid, e);
        }
    }

    /**
     * Type 10 selects compound entries, and the & 255 reads the slot byte as unsigned, so a stored
     * -106 becomes 150. A stack that fails to parse clears its slot, and slots outside the three
     * handled ranges are skipped.
     */
    public static void fillContainerFromNbtInventory(CompoundTag playerData, Container container, HolderLookup.Provider registryAccess) {
        ListTag inventoryTag = playerData.getList("Inventory", 10);
        for (int i = 0; i < inventoryTag.size(); i++) {
            CompoundTag itemTag = inventoryTag.getCompound(i);
            int slot = itemTag.getByte("Slot") & 255;

            if (slot >= 0 && slot < 36) {
                container.setItem(slot, ItemStack.parse(registryAccess, itemTag).orElse(ItemStack.EMPTY));
            } else if (slot >= 100 && slot < 104) {
                // Reverses the armor order: NBT 100 goes to container 39 and 103 to 36. The range
                // check already limits armorIdx to 0-3; the default branch is there so
                // containerSlot is definitely assigned.
                int armorIdx = slot - 100;
                int containerSlot;
                switch (armorIdx) {
                    case 0 -> containerSlot = 39;
                    case 1 -> containerSlot = 38;
                    case 2 -> containerSlot = 37;
                    case 3 -> containerSlot = 36;
                    default -> {
                        continue;
                    }
                }
                container.setItem(containerSlot, ItemStack.parse(registryAccess, itemTag).orElse(ItemStack.EMPTY));
            } else if (slot == 150) {
                container.setItem(40, ItemStack.parse(registryAccess, itemTag).orElse(ItemStack.EMPTY));
            }
        }
    }

    /**
     * Writes only non-empty stacks and needs a container of at least 41 slots.
     */
    public static void saveContainerToNbtInventory(CompoundTag playerData, Container container, HolderLookup.Provider registryAccess) {
        ListTag inventoryTag = new ListTag();

        // 主物品栏（0-35 → Slot 0-35）
        for (int i = 0; i < 36; i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putByte("Slot", (byte) i);
                inventoryTag.add(stack.save(registryAccess, itemTag));
            }
        }

        // 装备栏：Container 36-39 → NBT Slot 100-103 (feet, legs, chest, head)
        int[] armorSlotNbt = {100, 101, 102, 103};
        // Paired by index with armorSlotNbt, so container 39 maps to NBT 100, mirroring the read
        // side.
        int[] armorContainerSlot = {39, 38, 37, 36};
        for (int armorIndex = 0; armorIndex < 4; armorIndex++) {
            ItemStack stack = container.getItem(armorContainerSlot[armorIndex]);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putByte("Slot", (byte) armorSlotNbt[armorIndex]);
                inventoryTag.add(stack.save(registryAccess, itemTag));
            }
        }

        // 副手：Container 40 → NBT Slot 150 (Minecraft uses -106 as byte which when read as unsigned = 150)
        ItemStack offhand = container.getItem(40);
        if (!offhand.isEmpty()) {
            CompoundTag itemTag = new CompoundTag();
            itemTag.putByte("Slot", (byte) -106);
            inventoryTag.add(offhand.save(registryAccess, itemTag));
        }

        playerData.put("Inventory", inventoryTag);
    }

    /**
     * Slots at or beyond the container size are skipped, and a stack that fails to parse leaves
     * its slot unchanged, unlike the inventory reader.
     */
    public static void fillContainerFromNbtEnderItems(CompoundTag playerData, Container container, HolderLookup.Provider registryAccess) {
        ListTag enderItemsTag = playerData.getList("EnderItems", 10);
        for (int i = 0; i < enderItemsTag.size(); i++) {
            CompoundTag itemTag = enderItemsTag.getCompound(i);
            final int slot = itemTag.getByte("Slot") & 255;
            if (slot < container.getContainerSize()) {
                ItemStack.parse(registryAccess, itemTag).ifPresent(stack -> container.setItem(slot, stack));
            }
        }
    }

    /**
     * Each slot index is cast to a byte; an index above 127 wraps negative (200 becomes -56) and
     * the reader's & 255 turns it back into 200.
     */
    public static void saveContainerToNbtEnderItems(CompoundTag playerData, Container container, HolderLookup.Provider registryAccess) {
        ListTag enderItemsTag = new ListTag();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putByte("Slot", (byte) i);
                enderItemsTag.add(stack.save(registryAccess, itemTag));
            }
        }
        playerData.put("EnderItems", enderItemsTag);
    }
}
