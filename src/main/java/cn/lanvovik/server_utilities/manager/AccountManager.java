/*
 * Keeps login accounts keyed by player name, with passwords stored as salted PBKDF2 hashes in a
 * JSON file in the config directory. It also holds in-memory login state, saved positions and
 * inventory backups under the same name keys. The static initializer loads the file once, when the
 * class is first used. Only register, logout and the plaintext migration in load rewrite the file,
 * and each rewrite covers the whole account map. Everything other than the account map is lost on
 * restart.
 */
package cn.lanvovik.server_utilities.manager;

import cn.lanvovik.server_utilities.ServerUtilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class AccountManager {
    private static final Path ACCOUNTS_FILE = FMLPaths.CONFIGDIR.get().resolve("server_utilities_accounts.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Stored hashes look like "pbkdf2_sha256$<iterations>$<salt base64>$<hash base64>";
     * verification reads the iteration count back from the string, so changing HASH_ITERATIONS
     * affects only newly created hashes.
     */
    private static final String HASH_PREFIX = "pbkdf2_sha256$";
    private static final int HASH_ITERATIONS = 120000;
    private static final int SALT_BYTES = 16;
    private static final int KEY_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Maps player name to its stored hash string; this is the only map written to the accounts
     * file.
     */
    private static final Map<String, String> accounts = new ConcurrentHashMap<>();
    /**
     * Never persisted, so after a restart every registered player counts as not logged in.
     */
    private static final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
    /**
     * An entry here is what isLocked reports, independent of login state.
     */
    private static final Map<String, SavedPosition> savedPositions = new ConcurrentHashMap<>();
    private static final Map<String, PlayerBackup> playerBackups = new ConcurrentHashMap<>();

    public static class SavedPosition {
        public final String dimension;
        public final double x, y, z;
        public final float yaw, pitch;

        public SavedPosition(String dimension, double x, double y, double z, float yaw, float pitch) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    /**
     * Snapshot of the 36 main slots, 4 armor slots, the offhand slot and the selected hotbar
     * index, with each stack copied so later changes to the live inventory do not alter it.
     */
    public static class PlayerBackup {
        public final List<ItemStack> items;
        public final List<ItemStack> armor;
        public final List<ItemStack> offhand;
        public final int selected;

        public PlayerBackup(ServerPlayer player) {
            Inventory inv = player.getInventory();
            this.items = new ArrayList<>(36);
            for (int i = 0; i < 36; i++) {
                this.items.add(inv.items.get(i).copy());
            }
            this.armor = new ArrayList<>(4);
            for (int i = 0; i < 4; i++) {
                this.armor.add(inv.armor.get(i).copy());
            }
            this.offhand = new ArrayList<>(1);
            this.offhand.add(inv.offhand.get(0).copy());
            this.selected = inv.selected;
        }

        /**
         * Copies each stack again on the way back, so the same backup can be restored more than
         * once without sharing stacks with the inventory; slots beyond these 41 are not touched.
         */
        public void restore(ServerPlayer player) {
            Inventory inv = player.getInventory();
            for (int i = 0; i < 36; i++) {
                inv.items.set(i, items.get(i).copy());
            }
            for (int i = 0; i < 4; i++) {
                inv.armor.set(i, armor.get(i).copy());
            }
            inv.offhand.set(0, offhand.get(0).copy());
            inv.selected = selected;
        }
    }

    static {
        // Runs once at class initialization; a read or parse failure is only logged, which leaves
        // the map empty.
        load();
    }

    private static void load() {
        if (!Files.exists(ACCOUNTS_FILE)) return;
        try {
            String json = Files.readString(ACCOUNTS_FILE);
            Map<String, String> raw = GSON.fromJson(json, new TypeToken<Map<String, String>>() {
            }.getType());
            if (raw != null) {
                accounts.putAll(raw);
            }
            // Any value lacking the hash prefix is treated as a plaintext password and replaced by
            // its hash in place, and the file is rewritten only if at least one entry changed.
            boolean migrated = false;
            for (Map.Entry<String, String> entry : accounts.entrySet()) {
                String value = entry.getValue();
                if (value != null && !value.startsWith(HASH_PREFIX)) {
                    entry.setValue(hashPassword(value));
                    migrated = true;
                }
            }
            if (migrated) {
                save();
            }
        } catch (IOException | JsonParseException e) {
            ServerUtilities.LOGGER.error("Failed to load accounts", e);
        }
    }

    /**
     * Produces a 256-bit PBKDF2-HMAC-SHA256 key; the finally block wipes the spec's copy of the
     * password even on failure, and a missing algorithm becomes an unchecked exception.
     */
    private static byte[] derive(String password, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * A fresh random 16-byte salt per call means the same password yields a different stored
     * string each time.
     */
    private static String hashPassword(String password) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        byte[] hash = derive(password, salt, HASH_ITERATIONS);
        Base64.Encoder enc = Base64.getEncoder();
        return HASH_PREFIX + HASH_ITERATIONS + "$" + enc.encodeToString(salt) + "$" + enc.encodeToString(hash);
    }

    /**
     * Returns false rather than throwing for any malformed stored value: a wrong part count, a
     * non-numeric iteration count or bad Base64 (both parse errors are IllegalArgumentException).
     * MessageDigest.isEqual compares without stopping at the first differing byte.
     */
    private static boolean verifyPassword(String password, String stored) {
        if (password == null || stored == null || !stored.startsWith(HASH_PREFIX)) return false;
        String[] parts = stored.substring(HASH_PREFIX.length()).split("\\$");
        if (parts.length != 3) return false;
        try {
            int iterations = Integer.parseInt(parts[0]);
            byte[] salt = Base64.getDecoder().decode(parts[1]);
            byte[] expected = Base64.getDecoder().decode(parts[2]);
            return MessageDigest.isEqual(expected, derive(password, salt, iterations));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Overwrites the file with the whole map; a failed write is only logged, so memory and disk
     * can then differ.
     */
    private static void save() {
        try {
            Files.createDirectories(ACCOUNTS_FILE.getParent());
            Files.writeString(ACCOUNTS_FILE, GSON.toJson(accounts));
        } catch (IOException e) {
            ServerUtilities.LOGGER.error("Failed to save accounts", e);
        }
    }

    /**
     * Replaces any earlier backup for the same name.
     */
    public static PlayerBackup backupPlayer(ServerPlayer player) {
        String name = player.getName().getString();
        PlayerBackup backup = new PlayerBackup(player);
        playerBackups.put(name, backup);
        return backup;
    }

    public static PlayerBackup getBackup(String playerName) {
        return playerBackups.get(playerName);
    }

    public static PlayerBackup removeBackup(String playerName) {
        return playerBackups.remove(playerName);
    }

    public static boolean hasBackup(String playerName) {
        return playerBackups.containsKey(playerName);
    }

    /**
     * Empties the same 41 slots a backup covers and resets the selected hotbar index to 0.
     */
    public static void clearInventory(ServerPlayer player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < 36; i++) {
            inv.items.set(i, ItemStack.EMPTY);
        }
        for (int i = 0; i < 4; i++) {
            inv.armor.set(i, ItemStack.EMPTY);
        }
        inv.offhand.set(0, ItemStack.EMPTY);
        inv.selected = 0;
    }

    public static boolean isRegistered(String playerName) {
        return accounts.containsKey(playerName);
    }

    public static boolean isLoggedIn(String playerName) {
        return loggedIn.contains(playerName);
    }

    /**
     * Unregistered players get false here; needsRegister covers them instead.
     */
    public static boolean needsLogin(ServerPlayer player) {
        String name = player.getName().getString();
        return isRegistered(name) && !isLoggedIn(name);
    }

    public static boolean needsRegister(ServerPlayer player) {
        return !isRegistered(player.getName().getString());
    }

    /**
     * Rejects an existing name, a confirmation mismatch or a password under 4 characters (for
     * example "abc"); on success the hash is saved and the player is marked logged in, so no
     * separate login is needed.
     */
    public static boolean register(ServerPlayer player, String password, String confirm) {
        String name = player.getName().getString();
        if (accounts.containsKey(name)) return false;
        if (!password.equals(confirm)) return false;
        if (password.length() < 4) return false;

        accounts.put(name, hashPassword(password));
        save();
        loggedIn.add(name);
        return true;
    }

    /**
     * Fails when no account exists, when the name is already logged in, or when the password does
     * not verify.
     */
    public static boolean login(ServerPlayer player, String password) {
        String name = player.getName().getString();
        String stored = accounts.get(name);
        if (stored == null) return false;
        if (loggedIn.contains(name)) return false;
        if (!verifyPassword(password, stored)) return false;

        loggedIn.add(name);
        return true;
    }

    /**
     * Besides ending the session, this deletes the account, rewrites the file and drops the saved
     * position and backup, so the name must register again.
     */
    public static void logout(ServerPlayer player) {
        String name = player.getName().getString();
        loggedIn.remove(name);
        accounts.remove(name);
        save();
        savedPositions.remove(name);
        playerBackups.remove(name);
    }

    /**
     * Records the dimension id as a string, with yaw taken from getYRot and pitch from getXRot;
     * overwrites any earlier position and thereby marks the player locked.
     */
    public static void savePosition(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        savedPositions.put(player.getName().getString(), new SavedPosition(
                level.dimension().location().toString(),
                player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot()
        ));
    }

    public static SavedPosition getSavedPosition(String playerName) {
        return savedPositions.get(playerName);
    }

    public static SavedPosition removeSavedPosition(String playerName) {
        return savedPositions.remove(playerName);
    }

    /**
     * Stays true until removeSavedPosition or logout drops the entry.
     */
    public static boolean isLocked(String playerName) {
        return savedPositions.containsKey(playerName);
    }

    /**
     * Clears only the login state; account, saved position and backup remain.
     */
    public static void cleanup(String playerName) {
        loggedIn.remove(playerName);
    }
}
