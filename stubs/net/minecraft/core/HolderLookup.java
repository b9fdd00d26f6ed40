// Stand-in for the game's HolderLookup: the stand-in items need no registry lookups.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
