// Stand-in for DataFixerUpper's DataFixer: the stand-in game has no older data versions to upgrade.
package com.mojang.datafixers;

public interface DataFixer {
}
