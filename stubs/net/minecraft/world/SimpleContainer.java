// Stand-in for the game's SimpleContainer: a fixed number of slots in memory.
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    /**
     * The player's ender chest is saved as a list of stacks with their Slot byte.
     */
    public ListTag createTag() {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++) {
            if (!items[slot].isEmpty()) {
                CompoundTag tag = new CompoundTag();
                tag.putByte("Slot", (byte) slot);
                list.add(items[slot].save(null, tag));
            }
        }
        return list;
    }

    /**
     * Slots absent from the list keep their stacks here, while the game's ender chest clears them
     * first.
     */
    public void fromTag(ListTag list) {
        for (CompoundTag tag : list) {
            int slot = tag.getByte("Slot") & 255;
            if (slot < items.length) {
                items[slot] = ItemStack.parse(null, tag).orElse(ItemStack.EMPTY);
            }
        }
    }
}
