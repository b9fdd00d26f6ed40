// Stand-in for the game's MinecraftServer: levels, players, commands and ticks of the stand-in dedicated server.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.DataFixer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    /**
     * An empty DataFixer, so nothing is ever upgraded, unlike the game's fixer.
     */
    private final DataFixer fixerUpper = new DataFixer() {
    };
    private final HolderLookup.Provider registryAccess = new HolderLookup.Provider() {
    };
    private final Set<ServerPlayer> pendingDisconnects = new LinkedHashSet<>();
    private int tickCount;

    public MinecraftServer(Path worldDir) throws IOException, ReflectiveOperationException {
        this.worldDir = worldDir;
        // Only the three vanilla dimensions exist here; datapack dimensions are never added.
        for (String name : List.of("overworld", "the_nether", "the_end")) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
            levels.put(key, new ServerLevel(key));
        }
        this.playerList = new PlayerList(this);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    public DataFixer getFixerUpper() {
        return fixerUpper;
    }

    public HolderLookup.Provider registryAccess() {
        return registryAccess;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id());
    }

    public int getTickCount() {
        return tickCount;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }

    public void requestDisconnect(ServerPlayer player) {
        pendingDisconnects.add(player);
    }

    public void tickServer() {
        tickCount++;
        // Only the Post event fires here; the game also posts ServerTickEvent.Pre and ticks its
        // levels.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        pendingDisconnects.forEach(playerList::remove);
        pendingDisconnects.clear();
    }

    /**
     * Parses, lets CommandEvent listeners cancel, then runs; a command error goes back to the source.
     */
    public void performCommand(CommandSourceStack source, String command) {
        ParseResults<CommandSourceStack> parse = commands.parse(command, source);
        if (NeoForge.EVENT_BUS.post(new CommandEvent(parse)).isCanceled()) {
            return;
        }
        try {
            commands.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }
}
