// Stand-in for Fabric Loader's FabricLoader: the loaded mods and the game/config folders.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import standin.loader.StandInLoader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandInLoader.instance();
    }

    Collection<ModContainer> getAllMods();

    Path getConfigDir();

    Path getGameDir();
}
