// Stand-in for the game's ItemStack: an item id and a count, saved as "id" and "count".
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("air", 0);

    private final String item;
    private final int count;

    public ItemStack(String item, int count) {
        this.item = item;
        this.count = count;
    }

    public String getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    /**
     * Only the count decides emptiness here, while the game also counts an air item as empty.
     */
    public boolean isEmpty() {
        return count <= 0;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.isEmpty() ? b.isEmpty() : !b.isEmpty() && a.item.equals(b.item) && a.count == b.count;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.contains("id", 8) ? Optional.of(new ItemStack(tag.getString("id"), Math.max(1, tag.getInt("count"))))
                : Optional.empty();
    }

    public CompoundTag save(HolderLookup.Provider registries, CompoundTag tag) {
        tag.putString("id", item);
        tag.putInt("count", count);
        return tag;
    }
}
