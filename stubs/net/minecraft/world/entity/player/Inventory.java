// Stand-in for the game's Inventory: 36 main slots, 4 armour (feet to head) and the offhand, as slots 0-40.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;

    @Override
    public int getContainerSize() {
        return 41;
    }

    @Override
    public ItemStack getItem(int slot) {
        for (List<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                return compartment.get(slot);
            }
            slot -= compartment.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (List<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                compartment.set(slot, stack);
                return;
            }
            slot -= compartment.size();
        }
    }

    /**
     * Puts the stack in the first empty main slot; with none free the stand-in, having no world to
     * drop it into, prints it as dropped.
     */
    public void placeItemBackInInventory(ItemStack stack) {
        // Only slots holding the EMPTY instance itself count as free, since ItemStack has no
        // equals. The game treats any empty stack as free and first merges into matching stacks.
        int slot = items.indexOf(ItemStack.EMPTY);
        if (slot >= 0) {
            items.set(slot, stack);
        } else if (!stack.isEmpty()) {
            System.out.println("dropped " + stack.getItem() + " " + stack.getCount());
        }
    }

    /**
     * Saved Slot bytes: 0-35 main, 100-103 armour feet to head, -106 offhand.
     */
    public ListTag save(ListTag list) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (!stack.isEmpty()) {
                CompoundTag tag = new CompoundTag();
                tag.putByte("Slot", (byte) (slot < 36 ? slot : slot < 40 ? slot + 64 : -106));
                list.add(stack.save(null, tag));
            }
        }
        return list;
    }

    /**
     * Slots absent from the list keep their stacks here, while the game's load clears the
     * inventory first.
     */
    public void load(ListTag list) {
        for (CompoundTag tag : list) {
            int slot = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parse(null, tag).orElse(ItemStack.EMPTY);
            if (slot < 36) {
                items.set(slot, stack);
            } else if (slot >= 100 && slot < 104) {
                armor.set(slot - 100, stack);
            } else if (slot == 150) {
                offhand.set(0, stack);
            }
        }
    }
}
