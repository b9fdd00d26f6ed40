// Stand-in for the game's NbtAccounter: the stand-in reader sets no size limit.
package net.minecraft.nbt;

public class NbtAccounter {

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
