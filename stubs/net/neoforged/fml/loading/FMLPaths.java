// Stand-in for FML's FMLPaths: the game directory's config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/**
 * Only CONFIGDIR exists here; FML defines several more paths.
 */
public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths value : values()) {
            value.path = gameDir.resolve(value.relative).toAbsolutePath();
        }
    }

    public Path get() {
        return path;
    }
}
