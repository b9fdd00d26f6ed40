/*
 * Declares the server configuration schema for the TPA teleport-request, login/register and
 * inventory-viewing features, and exposes the built spec plus typed handles to each entry. The
 * static initializer hands a fresh builder to the Server constructor, which defines every entry
 * under three pushed sections. The library then builds the spec from that same builder and returns
 * both objects as a pair. Spec and Server instance are created together once at class
 * initialization and never reassigned, so the handles in SERVER always belong to the spec that
 * getSpec returns. onLoad only logs the file name carried by a loading event.
 */
package cn.lanvovik.server_utilities.config;

import cn.lanvovik.server_utilities.ServerUtilities;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class ServerUtilitiesConfig {
    /**
     * Package-private, so code outside this package reaches it through getSpec. It is assigned
     * once, from the same pair as SERVER.
     */
    static final ModConfigSpec spec;
    /**
     * Each field of this object is a handle whose value is read with get(), so callers see what
     * the loaded file holds rather than the defaults written in the Server constructor.
     */
    public static final Server SERVER;

    static {
        // configure first runs Server::new against this builder and only then builds the spec.
        // That order makes every define call in the constructor part of the spec; a define made on
        // this builder after this line would not be.
        Pair<Server, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(Server::new);
        spec = pair.getRight();
        SERVER = pair.getLeft();
    }

    /**
     * Returns the same instance on every call, the one built in the static initializer.
     */
    public static ModConfigSpec getSpec() {
        return spec;
    }

    /**
     * The constructor is package-private, so instances come only from the static initializer here
     * or from other classes in this package.
     */
    public static class Server {
        public final ModConfigSpec.BooleanValue tpaEnabled;
        public final ModConfigSpec.BooleanValue tpaLockEnabled;
        /**
         * Stored in milliseconds. The default 30000 is 30 s, and the accepted range of 1000 to
         * 120000 spans 1 s to 2 min.
         */
        public final ModConfigSpec.IntValue tpaTimeoutMs;
        /**
         * Message values are plain text using Minecraft § formatting codes. Placeholders such as
         * {name} or {action} are stored literally, since nothing in this class fills them in.
         */
        public final ModConfigSpec.ConfigValue<String> tpaDisabledMessage;
        public final ModConfigSpec.ConfigValue<String> tpaSelfLockedMessage;
        public final ModConfigSpec.ConfigValue<String> tpaTargetLockedMessage;
        public final ModConfigSpec.ConfigValue<String> tpaSelfMessage;
        public final ModConfigSpec.ConfigValue<String> tpaPendingMessage;
        public final ModConfigSpec.ConfigValue<String> tpaSentMessage;
        public final ModConfigSpec.ConfigValue<String> tpaReceivedMessage;
        public final ModConfigSpec.ConfigValue<String> tpaReceivedHint;
        public final ModConfigSpec.ConfigValue<String> tpaNoRequestMessage;
        public final ModConfigSpec.ConfigValue<String> tpaExpiredMessage;
        public final ModConfigSpec.ConfigValue<String> tpaSenderOfflineMessage;
        public final ModConfigSpec.ConfigValue<String> tpaDenySenderMessage;
        public final ModConfigSpec.ConfigValue<String> tpaDenyReceiverMessage;
        public final ModConfigSpec.ConfigValue<String> tpaTeleportedMessage;
        public final ModConfigSpec.ConfigValue<String> tpaLockedMessage;
        public final ModConfigSpec.ConfigValue<String> tpaUnlockedMessage;

        /**
         * Measured in ticks, not seconds. The stand-still start message exposes {duration} in
         * seconds, so someone has to convert between the two units before showing it to players.
         */
        public final ModConfigSpec.IntValue standStillDurationTicks;
        public final ModConfigSpec.ConfigValue<String> tpaNotEnoughLevelsMessage;
        public final ModConfigSpec.ConfigValue<String> tpaStandStillStartMessage;
        public final ModConfigSpec.ConfigValue<String> tpaStandStillMoveMessage;
        public final ModConfigSpec.BooleanValue tpaLevelCostEnabled;
        /**
         * Per the entry's own description, the base cost is distance divided by this value. With
         * the default 16, a distance of 160 gives a base of 10. The lower bound of 1 keeps the
         * divisor from ever being zero.
         */
        public final ModConfigSpec.IntValue tpaLevelCostDivisor;
        public final ModConfigSpec.IntValue tpaLevelCostCrossDimension;
        public final ModConfigSpec.IntValue tpaLevelCostMinimum;
        public final ModConfigSpec.ConfigValue<String> tpaReceiverNotEnoughLevelsMessage;

        /**
         * Login entries mix units: the timeout is in seconds, while the reminder interval is in
         * ticks.
         */
        public final ModConfigSpec.BooleanValue loginEnabled;
        public final ModConfigSpec.IntValue loginTimeoutSeconds;
        public final ModConfigSpec.IntValue loginReminderIntervalTicks;
        public final ModConfigSpec.ConfigValue<String> loginTitle;
        public final ModConfigSpec.ConfigValue<String> loginActionBar;
        public final ModConfigSpec.ConfigValue<String> loginReminderChatMessage;
        public final ModConfigSpec.ConfigValue<String> loginBlockedMessage;
        public final ModConfigSpec.ConfigValue<String> loginSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> registerTitle;
        public final ModConfigSpec.ConfigValue<String> registerActionBar;
        public final ModConfigSpec.ConfigValue<String> registerSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> loginDisabledMessage;
        public final ModConfigSpec.ConfigValue<String> loginNotRegisteredMessage;
        public final ModConfigSpec.ConfigValue<String> loginAlreadyLoggedInMessage;
        public final ModConfigSpec.ConfigValue<String> loginWrongPasswordMessage;
        public final ModConfigSpec.ConfigValue<String> registerAlreadyRegisteredMessage;
        public final ModConfigSpec.ConfigValue<String> registerPasswordMismatchMessage;
        public final ModConfigSpec.ConfigValue<String> registerPasswordTooShortMessage;
        public final ModConfigSpec.ConfigValue<String> registerFailedMessage;
        public final ModConfigSpec.ConfigValue<String> logoutNotLoggedInMessage;
        public final ModConfigSpec.ConfigValue<String> logoutSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> loginBossbarFormat;

        public final ModConfigSpec.BooleanValue invseeEnabled;
        public final ModConfigSpec.BooleanValue enderseeEnabled;

        /**
         * Each define registers an entry at the current section path and returns its handle. Every
         * push must be matched by a pop, or the entries that follow would nest under the
         * still-open section and their keys in the file would change.
         */
        Server(ModConfigSpec.Builder builder) {
            builder.push("tpa");
            // This resolves to tpa.enabled. The login section reuses the key enabled without a
            // clash because the two keys sit under different pushed paths.
            tpaEnabled = builder
                    .comment("启用 TPA 传送请求系统")
                    .define("enabled", true);
            tpaLockEnabled = builder
                    .comment("启用 /tpalock 指令")
                    .define("lock_enabled", true);
            tpaTimeoutMs = builder
                    .comment("TPA 请求超时时间（毫秒）")
                    .defineInRange("timeout_ms", 30000, 1000, 120000);

            tpaDisabledMessage = builder
                    .comment("TPA 系统禁用时显示的提示")
                    .define("tpa_disabled_message", "§c传送系统已禁用");
            tpaSelfLockedMessage = builder
                    .comment("发送者锁定 TPA 时显示的提示")
                    .define("tpa_self_locked_message", "§c你已锁定传送请求，无法发送");
            tpaTargetLockedMessage = builder
                    .comment("目标锁定 TPA 时显示的提示")
                    .define("tpa_target_locked_message", "§c对方已拒绝接收传送请求");
            tpaSelfMessage = builder
                    .comment("向自己发送 TPA 时显示的提示")
                    .define("tpa_self_message", "§c不能向自己发送传送请求");
            tpaPendingMessage = builder
                    .comment("目标有已待处理的请求时显示的提示")
                    .define("tpa_pending_message", "§c该玩家已有待处理的传送请求");
            tpaSentMessage = builder
                    .comment("显示给发送者的提示，{name} 是目标玩家名")
                    .define("tpa_sent_message", "§a已向 §e{name} §a发送传送请求");
            tpaReceivedMessage = builder
                    .comment("显示给目标的提示，{name} 是发送者，{action} 是 TPA 动作文本")
                    .define("tpa_received_message", "§e{name} §r想要{action}");
            tpaReceivedHint = builder
                    .comment("目标收到 TPA 请求后的操作提示")
                    .define("tpa_received_hint", "§7使用 §a/tpaccept §7接受，§c/tpdeny §7拒绝");
            tpaNoRequestMessage = builder
                    .comment("没有待处理请求时显示的提示")
                    .define("tpa_no_request_message", "§c没有待处理的传送请求");
            tpaExpiredMessage = builder
                    .comment("TPA 请求过期时显示的提示")
                    .define("tpa_expired_message", "§c传送请求已过期");
            tpaSenderOfflineMessage = builder
                    .comment("TPA 发送者离线时显示的提示")
                    .define("tpa_sender_offline_message", "§c请求发送者已离线");
            tpaDenySenderMessage = builder
                    .comment("显示给发送者的拒绝提示，{name} 是拒绝者")
                    .define("tpa_deny_sender_message", "§e{name} §c拒绝了你的传送请求");
            tpaDenyReceiverMessage = builder
                    .comment("显示给接收者的拒绝提示")
                    .define("tpa_deny_receiver_message", "§a已拒绝传送请求");
            tpaTeleportedMessage = builder
                    .comment("传送成功后显示的提示，{name} 是目标")
                    .define("tpa_teleported_message", "§a已传送至 §e{name}");
            tpaLockedMessage = builder
                    .comment("开启 TPA 锁定后显示的提示")
                    .define("tpa_locked_message", "§e已开启传送锁定，将不会收到传送请求");
            tpaUnlockedMessage = builder
                    .comment("解除 TPA 锁定后显示的提示")
                    .define("tpa_unlocked_message", "§a已解除传送锁定");
            // The default of 100 ticks is 5 s at 20 ticks per second. The allowed range of 20 to
            // 600 ticks is 1 to 30 s.
            standStillDurationTicks = builder
                    .comment("接受 TPA 后需要站立不动的时长（tick，20 tick = 1 秒）")
                    .defineInRange("stand_still_duration_ticks", 100, 20, 600);
            tpaNotEnoughLevelsMessage = builder
                    .comment("经验等级不足时显示的提示，{cost} 为所需等级，{have} 为当前等级")
                    .define("tpa_not_enough_levels_message", "§c经验等级不足，需要 {cost} 级，你只有 {have} 级");
            tpaStandStillStartMessage = builder
                    .comment("开始站立不动检测时显示的提示")
                    .define("tpa_stand_still_start_message", "§a请保持站立不动 {duration} 秒...");
            tpaStandStillMoveMessage = builder
                    .comment("站立检测期间移动时显示的提示")
                    .define("tpa_stand_still_move_message", "§c移动了，重新计时");
            tpaLevelCostEnabled = builder
                    .comment("启用 TPA 经验等级消耗")
                    .define("level_cost_enabled", true);
            tpaLevelCostDivisor = builder
                    .comment("经验等级消耗距离除数（距离 ÷ 此值 = 基础消耗）")
                    .defineInRange("level_cost_divisor", 16, 1, 1000);
            // Added on top of the distance-based cost. With the defaults, a cross-dimension
            // request whose base cost is 10 would come to 18 levels.
            tpaLevelCostCrossDimension = builder
                    .comment("跨维度传送额外消耗等级数")
                    .defineInRange("level_cost_cross_dimension", 8, 0, 100);
            // A range starting at 0 lets the floor be turned off entirely, while the default of 1
            // makes every charged teleport cost at least one level.
            tpaLevelCostMinimum = builder
                    .comment("最低消耗等级数")
                    .defineInRange("level_cost_minimum", 1, 0, 100);
            tpaReceiverNotEnoughLevelsMessage = builder
                    .comment("接收者等级不足时显示的提示，{cost} 为所需等级，{have} 为当前等级")
                    .define("tpa_receiver_not_enough_levels_message", "§c对方等级不足，需要 {cost} 级，对方只有 {have} 级");
            // Closes the tpa section so that the login entries below land under login and not
            // under tpa.login.
            builder.pop();

            builder.push("login");
            loginEnabled = builder
                    .comment("启用登录/注册系统")
                    .define("enabled", true);
            // The default of 120 s gives unverified players two minutes. Values are accepted from
            // 10 s to 10 minutes.
            loginTimeoutSeconds = builder
                    .comment("未验证玩家被踢出前的超时时间（秒）")
                    .defineInRange("timeout_seconds", 120, 10, 600);
            // The default of 160 ticks repeats the reminder every 8 s. The range of 20 to 1200
            // ticks spans 1 s to 1 minute.
            loginReminderIntervalTicks = builder
                    .comment("登录/注册提醒消息的间隔（tick，20 tick = 1秒）")
                    .defineInRange("reminder_interval_ticks", 160, 20, 1200);
            loginTitle = builder
                    .comment("需要登录的玩家显示的标题")
                    .define("login_title", "§c§l请登录§r§r");
            loginActionBar = builder
                    .comment("需要登录的玩家显示的动作栏")
                    .define("login_action_bar", "§6§o使用§r§r§e/login <密码>§r§6§o或§r§r§e/l <密码>§r");
            loginReminderChatMessage = builder
                    .comment("定时发送给未验证玩家的聊天栏提示")
                    .define("reminder_chat_message", "§6请在下方输入登录指令§r");
            loginBlockedMessage = builder
                    .comment("未验证玩家尝试聊天或使用指令时显示的提示")
                    .define("blocked_message", "§4§l你需要先登录才能聊天或输入指令§r§r");
            loginSuccessMessage = builder
                    .comment("登录成功后显示的提示")
                    .define("login_success_message", "§2§l登录成功!§r§r");
            registerTitle = builder
                    .comment("需要注册的玩家显示的标题")
                    .define("register_title", "§c§l请注册§r§r");
            registerActionBar = builder
                    .comment("需要注册的玩家显示的动作栏")
                    .define("register_action_bar", "§6§o使用§r§r§e/register <密码> <确认密码>§r§6§o或§r§r§e/reg <密码> <确认密码>§r");
            registerSuccessMessage = builder
                    .comment("注册成功后显示的提示")
                    .define("register_success_message", "§2§l注册成功!§r§r");
            loginDisabledMessage = builder
                    .comment("登录系统禁用时显示的提示")
                    .define("login_disabled_message", "§c登录系统已禁用");
            loginNotRegisteredMessage = builder
                    .comment("未注册玩家尝试登录时显示的提示")
                    .define("login_not_registered_message", "§c你还未注册，请使用 §e/register <密码> <确认密码> §c注册");
            loginAlreadyLoggedInMessage = builder
                    .comment("已登录玩家再次登录时显示的提示")
                    .define("login_already_logged_in_message", "§a你已经登录了");
            loginWrongPasswordMessage = builder
                    .comment("密码错误时显示的提示")
                    .define("login_wrong_password_message", "§c密码错误");
            registerAlreadyRegisteredMessage = builder
                    .comment("已注册玩家尝试注册时显示的提示")
                    .define("register_already_registered_message", "§c你已经注册过了，请使用 §e/login <密码> §c登录");
            registerPasswordMismatchMessage = builder
                    .comment("两次密码不一致时显示的提示")
                    .define("register_password_mismatch_message", "§c两次输入的密码不一致");
            // The four-character limit exists only inside this text, because nothing here enforces
            // a length. The message therefore has to be edited by hand so it matches whatever
            // limit is actually checked.
            registerPasswordTooShortMessage = builder
                    .comment("密码太短时显示的提示")
                    .define("register_password_too_short_message", "§c密码长度不能少于4位");
            registerFailedMessage = builder
                    .comment("注册失败时显示的提示")
                    .define("register_failed_message", "§c注册失败");
            logoutNotLoggedInMessage = builder
                    .comment("未登录玩家尝试退出时显示的提示")
                    .define("logout_not_logged_in_message", "§c你还未登录");
            // The text tells players that logging out removes their account and that they must
            // register again next time.
            logoutSuccessMessage = builder
                    .comment("注销成功后显示的提示（账号将被删除）")
                    .define("logout_success_message", "§a账号已注销，下次进入需要重新注册");
            // {remaining} and {total} are both meant in seconds, matching loginTimeoutSeconds
            // rather than the tick-based settings.
            loginBossbarFormat = builder
                    .comment("BOSS 条文本格式，{remaining} = 剩余秒数，{total} = 总秒数")
                    .define("bossbar_format", "§e剩余时间 {remaining}s/{total}s");
            builder.pop();

            // The keys here already carry their own prefixes, so their full paths are
            // invsee.invsee_enabled and invsee.endersee_enabled. Renaming either key changes what
            // existing config files must contain.
            builder.push("invsee");
            invseeEnabled = builder
                    .comment("启用 /invsee 指令（查看玩家背包）")
                    .define("invsee_enabled", true);
            enderseeEnabled = builder
                    .comment("启用 /endersee 指令（查看玩家末影箱）")
                    .define("endersee_enabled", true);
            builder.pop();
        }
    }

    /**
     * Takes only the Loading event type, so reload events do not match this signature. Its sole
     * effect is an info-level log line naming the config file.
     */
    public static void onLoad(final ModConfigEvent.Loading configEvent) {
        ServerUtilities.LOGGER.info("Loaded config file {}", configEvent.getConfig().getFileName());
    }
}
