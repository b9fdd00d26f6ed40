// Stand-in for the game's NbtUtils: stamps the 1.21.1 data version.
package net.minecraft.nbt;

public class NbtUtils {
    public static final int CURRENT_DATA_VERSION = 3955;

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        tag.putInt("DataVersion", CURRENT_DATA_VERSION);
        return tag;
    }
}
