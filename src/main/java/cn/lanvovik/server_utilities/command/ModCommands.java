/*
 * Registers every chat command when NeoForge fires RegisterCommandsEvent: teleport requests (tpa,
 * tpahere, tpaccept, tpdeny, tpalock), account commands (login, register, logout and their short
 * aliases), and inventory and ender chest viewing (invsee, endersee). Each executor gets the
 * calling player, checks the matching ServerUtilitiesConfig flags, then delegates to TpaManager,
 * AccountManager, LoginHandler or InvSeeHandler, which hold the real state. Config values are read
 * inside the executors or requires predicates, never cached here. Executors return 1 or 0 as the
 * Brigadier result.
 */
package cn.lanvovik.server_utilities.command;

import cn.lanvovik.server_utilities.ServerUtilities;
import cn.lanvovik.server_utilities.config.ServerUtilitiesConfig;
import cn.lanvovik.server_utilities.handler.InvSeeHandler;
import cn.lanvovik.server_utilities.handler.LoginHandler;
import cn.lanvovik.server_utilities.manager.AccountManager;
import cn.lanvovik.server_utilities.manager.TpaManager;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * No bus is named, so the static listener goes on the game event bus, where RegisterCommandsEvent
 * is posted.
 */
@EventBusSubscriber(modid = ServerUtilities.MODID)
public class ModCommands {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The same dispatcher gets every root literal below, and a second registration of one name
        // would merge into the existing node.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // /tpa <player>
        dispatcher.register(Commands.literal("tpa")
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> {
                            // getPlayerOrException throws a command syntax error for a non-player
                            // source such as the console, so every command here is player-only.
                            ServerPlayer sender = ctx.getSource().getPlayerOrException();
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                            // The manager's boolean becomes the command result: 1 when the request
                            // was sent, 0 otherwise, with any feedback left to TpaManager.
                            return TpaManager.sendRequest(sender, target, TpaManager.RequestType.TPA) ? 1 : 0;
                        })));

        // /tpahere <player>
        dispatcher.register(Commands.literal("tpahere")
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> {
                            ServerPlayer sender = ctx.getSource().getPlayerOrException();
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                            // Same as tpa but with RequestType.TPA_HERE, so TpaManager decides the
                            // direction of the later teleport.
                            return TpaManager.sendRequest(sender, target, TpaManager.RequestType.TPA_HERE) ? 1 : 0;
                        })));

        // /tpaccept
        dispatcher.register(Commands.literal("tpaccept")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // Takes no argument: TpaManager must find the pending request by the accepting
                    // player alone.
                    return TpaManager.acceptRequest(player) ? 1 : 0;
                }));

        // /tpdeny
        dispatcher.register(Commands.literal("tpdeny")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // Like tpaccept, the request to deny is looked up only from the calling
                    // player.
                    return TpaManager.denyRequest(player) ? 1 : 0;
                }));

        // /tpalock
        dispatcher.register(Commands.literal("tpalock")
                .requires(src -> ServerUtilitiesConfig.SERVER.tpaLockEnabled.get())
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // Always returns 1, because toggleLock reports nothing back here and any
                    // feedback is left to TpaManager.
                    TpaManager.toggleLock(player);
                    return 1;
                }));

        // /login <password> (supports /l alias)
        registerLoginCommand(dispatcher, "login");
        // Each alias is a full separate literal tree rather than a redirect, so it has its own
        // password argument node and executor.
        registerLoginCommand(dispatcher, "l");

        // /register <password> <confirm> (supports /reg alias)
        registerRegisterCommand(dispatcher, "register");
        // As with login, the alias is built by the same helper, so behaviour matches the long form
        // exactly.
        registerRegisterCommand(dispatcher, "reg");

        // /logout
        dispatcher.register(Commands.literal("logout")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // The disabled check comes first, so with login turned off the command fails
                    // before any account lookup.
                    if (!ServerUtilitiesConfig.SERVER.loginEnabled.get()) {
                        player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.loginDisabledMessage.get()));
                        return 0;
                    }
                    String name = player.getName().getString();
                    // Accounts are keyed by the player's display name string, the same key login
                    // and register use.
                    if (!AccountManager.isLoggedIn(name)) {
                        player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.logoutNotLoggedInMessage.get()));
                        return 0;
                    }
                    // Logout is attempted only for a logged-in player, and its success message is
                    // sent unconditionally afterward.
                    AccountManager.logout(player);
                    player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.logoutSuccessMessage.get()));
                    return 1;
                }));

        // /invsee <player>, /endersee <player>
        registerInvseeCommands(dispatcher);
    }

    /**
     * Register /invsee and /endersee commands.
     * Supports both online and offline players.
     */
    private static void registerInvseeCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // word() accepts only unquoted characters (letters, digits, _ - . +), which covers player
        // names.
        // Needs permission level 2 and the per-command config flag. The flag is read each time the
        // predicate runs, not fixed at registration.
        dispatcher.register(Commands.literal("invsee")
                .requires(src -> src.hasPermission(2) && ServerUtilitiesConfig.SERVER.invseeEnabled.get())
                .then(Commands.argument("player", StringArgumentType.word())
                        .executes(ctx -> {
                            // The viewer must be a player because the opened container is shown to
                            // the viewer.
                            ServerPlayer viewer = ctx.getSource().getPlayerOrException();
                            String targetName = StringArgumentType.getString(ctx, "player");
                            MinecraftServer server = ctx.getSource().getServer();
                            // Looks up by exact name among online players first; only if that
                            // fails is the offline path taken.
                            ServerPlayer onlineTarget = server.getPlayerList().getPlayerByName(targetName);
                            if (onlineTarget != null) {
                                InvSeeHandler.openInventory(viewer, onlineTarget);
                                viewer.sendSystemMessage(Component.literal("§a已打开 §e" + targetName + " §a的背包"));
                                return 1;
                            }
                            // Offline player
                            Optional<GameProfile> profile = server.getProfileCache().get(targetName);
                            // An unknown name sends the not-found message and returns 0, so
                            // nothing is opened.
                            if (profile.isEmpty()) {
                                viewer.sendSystemMessage(Component.literal("§c未找到玩家: " + targetName));
                                return 0;
                            }
                            UUID targetUuid = profile.get().getId();
                            // The name is passed along with the UUID only for display by the
                            // handler.
                            InvSeeHandler.openInventoryOffline(viewer, server, targetUuid, targetName);
                            viewer.sendSystemMessage(Component.literal("§a已打开 §e" + targetName + " §7(离线)§a 的背包"));
                            return 1;
                        })));

        // /endersee <player>
        dispatcher.register(Commands.literal("endersee")
                .requires(src -> src.hasPermission(2) && ServerUtilitiesConfig.SERVER.enderseeEnabled.get())
                .then(Commands.argument("player", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer viewer = ctx.getSource().getPlayerOrException();
                            String targetName = StringArgumentType.getString(ctx, "player");
                            MinecraftServer server = ctx.getSource().getServer();
                            ServerPlayer onlineTarget = server.getPlayerList().getPlayerByName(targetName);
                            if (onlineTarget != null) {
                                // Same online-then-offline lookup as invsee, calling the ender
                                // chest variants of InvSeeHandler.
                                InvSeeHandler.openEnderChest(viewer, onlineTarget);
                                viewer.sendSystemMessage(Component.literal("§a已打开 §e" + targetName + " §a的末影箱"));
                                return 1;
                            }
                            // Offline player
                            Optional<GameProfile> profile = server.getProfileCache().get(targetName);
                            if (profile.isEmpty()) {
                                viewer.sendSystemMessage(Component.literal("§c未找到玩家: " + targetName));
                                return 0;
                            }
                            UUID targetUuid = profile.get().getId();
                            InvSeeHandler.openEnderChestOffline(viewer, server, targetUuid, targetName);
                            viewer.sendSystemMessage(Component.literal("§a已打开 §e" + targetName + " §7(离线)§a 的末影箱"));
                            return 1;
                        })));
    }

    /**
     * Register a login command with the given literal name.
     */
    private static void registerLoginCommand(CommandDispatcher<CommandSourceStack> dispatcher, String literal) {
        // The password is a word() argument, so a password with spaces or other characters outside
        // the unquoted set cannot be typed here; register uses the same type, so any stored
        // password fits.
        dispatcher.register(Commands.literal(literal)
                .then(Commands.argument("password", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            String password = StringArgumentType.getString(ctx, "password");
                            // The password is parsed before the enabled check, but nothing uses it
                            // until the later checks pass.
                            if (!ServerUtilitiesConfig.SERVER.loginEnabled.get()) {
                                player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.loginDisabledMessage.get()));
                                return 0;
                            }
                            String name = player.getName().getString();
                            // Check order is registered, then not already logged in, then the
                            // password; each early failure sends its own message and returns 0.
                            if (!AccountManager.isRegistered(name)) {
                                player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.loginNotRegisteredMessage.get()));
                                return 0;
                            }
                            if (AccountManager.isLoggedIn(name)) {
                                player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.loginAlreadyLoggedInMessage.get()));
                                return 0;
                            }
                            // unlockPlayer runs only when login succeeds, so a wrong password
                            // leaves the player locked.
                            if (AccountManager.login(player, password)) {
                                player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.loginSuccessMessage.get()));
                                // Unlock player after successful login
                                LoginHandler.unlockPlayer(player);
                            } else {
                                player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.loginWrongPasswordMessage.get()));
                            }
                            // Returns 1 whenever a login was attempted, right or wrong password;
                            // only the earlier checks return 0.
                            return 1;
                        })));
    }

    /**
     * Register a register command with the given literal name.
     */
    private static void registerRegisterCommand(CommandDispatcher<CommandSourceStack> dispatcher, String literal) {
        // The literal takes two word() arguments, password then confirm, and only the full
        // two-argument form has an executor.
        dispatcher.register(Commands.literal(literal)
                .then(Commands.argument("password", StringArgumentType.word())
                        .then(Commands.argument("confirm", StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    String password = StringArgumentType.getString(ctx, "password");
                                    String confirm = StringArgumentType.getString(ctx, "confirm");
                                    if (!ServerUtilitiesConfig.SERVER.loginEnabled.get()) {
                                        player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.loginDisabledMessage.get()));
                                        return 0;
                                    }
                                    String name = player.getName().getString();
                                    // Registration is refused for a name that already has an
                                    // account, before any password checks run.
                                    if (AccountManager.isRegistered(name)) {
                                        player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.registerAlreadyRegisteredMessage.get()));
                                        return 0;
                                    }
                                    // Mismatch is checked before length: for "ab" and "abc" the
                                    // mismatch message is sent and the length is never tested.
                                    if (!password.equals(confirm)) {
                                        player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.registerPasswordMismatchMessage.get()));
                                        return 0;
                                    }
                                    // Minimum length is four characters: "abc" confirmed as "abc"
                                    // has length 3 and is rejected, while "abcd" passes on to
                                    // AccountManager.
                                    if (password.length() < 4) {
                                        player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.registerPasswordTooShortMessage.get()));
                                        return 0;
                                    }
                                    // Both strings are still passed to AccountManager.register
                                    // even though they are already known to be equal here.
                                    if (AccountManager.register(player, password, confirm)) {
                                        player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.registerSuccessMessage.get()));
                                        // Unlock player after successful registration
                                        LoginHandler.unlockPlayer(player);
                                    } else {
                                        player.sendSystemMessage(Component.literal(ServerUtilitiesConfig.SERVER.registerFailedMessage.get()));
                                    }
                                    // Returns 1 for any attempt that reached AccountManager,
                                    // whether it succeeded or failed.
                                    return 1;
                                }))));
    }
}
