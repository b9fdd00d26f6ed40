// Stand-in for the game's GameProfileCache: profiles of players the server has seen, by name.
package net.minecraft.server.players;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

public class GameProfileCache {
    private final Map<String, GameProfile> profiles = new ConcurrentHashMap<>();

    public void add(GameProfile profile) {
        profiles.put(profile.getName(), profile);
    }

    public Optional<GameProfile> get(String name) {
        return Optional.ofNullable(profiles.get(name));
    }
}
