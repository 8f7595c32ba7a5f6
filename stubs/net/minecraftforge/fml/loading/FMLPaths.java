// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths: the folders of the game; the game
// folder is the folder the game was started in.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    public Path get() {
        return Path.of("").toAbsolutePath();
    }
}
