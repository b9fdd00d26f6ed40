/*
 * Boots the mod: its constructor registers a server-side config spec under the file name
 * server_utilities.toml, hooks the config's load handler onto the mod event bus, and logs that
 * loading is done.
 */
package cn.lanvovik.server_utilities;

import cn.lanvovik.server_utilities.config.ServerUtilitiesConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(ServerUtilities.MODID)
public class ServerUtilities {

    /**
     * MODID also names the logger and is the modid that ModCommands subscribes under.
     */
    public static final String MODID = "server_utilities";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public ServerUtilities(IEventBus modEventBus) {
        // A SERVER-type config is loaded with the world, so its values are read only once a server
        // starts.
        ModLoadingContext.get().getActiveContainer()
                .registerConfig(ModConfig.Type.SERVER, ServerUtilitiesConfig.getSpec(), "server_utilities.toml");

        modEventBus.addListener(ServerUtilitiesConfig::onLoad);

        LOGGER.info("Server Utilities mod loaded");
    }
}
