// Stand-in for the game's CompoundTag: named values (byte, int, string, list, compound).
package net.minecraft.nbt;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Serializable {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    /**
     * Type ids as the game numbers them: 1 byte, 3 int, 8 string, 9 list, 10 compound.
     */
    public boolean contains(String key, int type) {
        Object tag = tags.get(key);
        int id = tag instanceof Byte ? 1 : tag instanceof Integer ? 3 : tag instanceof String ? 8
                : tag instanceof ListTag ? 9 : tag instanceof CompoundTag ? 10 : 0;
        return id != 0 && id == type;
    }

    public void putByte(String key, byte value) {
        tags.put(key, value);
    }

    public void putInt(String key, int value) {
        tags.put(key, value);
    }

    public void putString(String key, String value) {
        tags.put(key, value);
    }

    public void put(String key, ListTag value) {
        tags.put(key, value);
    }

    public byte getByte(String key) {
        return tags.get(key) instanceof Byte b ? b : 0;
    }

    public int getInt(String key) {
        return tags.get(key) instanceof Integer i ? i : 0;
    }

    public String getString(String key) {
        return tags.get(key) instanceof String s ? s : "";
    }

    /**
     * Lists hold compounds only here, so the element type is not checked.
     */
    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag list ? list : new ListTag();
    }
}
