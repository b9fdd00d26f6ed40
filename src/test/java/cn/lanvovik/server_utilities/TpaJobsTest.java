/*
 * Runs one server with the login lock off, a 1000 ms request timeout, a 20-tick stand-still wait
 * and a level-cost divisor of 10, and checks /tpa, /tpahere, /tpaccept, /tpdeny and /tpalock.
 * Players start at 0.5 64 0.5 in the overworld, so the costs asserted follow from how far they are
 * moved. Within one dimension, the cost is the distance divided by 10, rounded down, with a
 * minimum of 1. Expiry runs on real time, so two tests sleep past the timeout.
 */
package cn.lanvovik.server_utilities;

import static cn.lanvovik.server_utilities.ServerConsole.assertShows;
import static cn.lanvovik.server_utilities.ServerConsole.run;
import static cn.lanvovik.server_utilities.ServerConsole.shows;
import static cn.lanvovik.server_utilities.config.ServerUtilitiesConfig.SERVER;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3-8: teleport requests, with the login lock off. */
class TpaJobsTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() throws Exception {
        ServerConsole.start(gameDir, """
                [tpa]
                timeout_ms = 1000
                stand_still_duration_ticks = 20
                level_cost_divisor = 10
                [login]
                enabled = false
                """);
    }

    private static String notEnough(String message, int cost, int have) {
        // Fills the {cost} and {have} placeholders of a not-enough-levels message.
        return message.replace("{cost}", String.valueOf(cost)).replace("{have}", String.valueOf(have));
    }

    @Test
    void tpaAsksTheTarget() {
        run("join Ada", "join Abe", "xp Ada 5");
        String out = run("Ada /tpa Abe");
        assertShows(out, "Abe", SERVER.tpaReceivedMessage.get().replace("{name}", "Ada").replace("{action}", "传送到你身边"));
        assertShows(out, "Abe", SERVER.tpaReceivedHint.get());
        assertShows(out, "Ada", SERVER.tpaSentMessage.get().replace("{name}", "Abe"));
        assertShows(run("Ada /tpa Nobody"), "Ada", "No player was found");
    }

    @Test
    void tpahereMovesTheAcceptorAndChargesTheSender() {
        // Bob is 50 blocks away, so the cost is 50 / 10 = 5. The sender Bea pays it, going from 10
        // to 5, even though Bob is the one moved.
        run("join Bea", "join Bob", "xp Bea 10", "xp Bob 10", "move Bob 50.5 64 0.5", "Bea /tpahere Bob", "Bob /tpaccept");
        String out = run("tick 20", "info Bob", "info Bea");
        assertShows(out, "Bob", "pos minecraft:overworld 0.5 64.0 0.5");
        assertShows(out, "Bob", "xp 10");
        assertShows(out, "Bea", "xp 5");
    }

    @Test
    void tpacceptTeleportsAfterStandingStill() {
        run("join Cal", "join Cid", "xp Cal 10", "move Cid 30.5 70 0.5", "Cal /tpa Cid");
        String out = run("Cid /tpaccept", "info Cal");
        assertShows(out, "Cal", SERVER.tpaStandStillStartMessage.get().replace("{duration}", "1"));
        // Cid is about 30.6 blocks away (the square root of 30² + 6²), so the cost is 3, and Cal's
        // 10 levels become 7 below.
        assertShows(out, "Cal", "§7将消耗 §e3 §7级经验值");
        assertShows(out, "Cal", "bossbar §e剩余时间 1s 1.0");
        out = run("tick 19", "info Cal");
        // After 19 ticks Cal has not moved yet; the 20th tick teleports him.
        assertShows(out, "Cal", "pos minecraft:overworld 0.5 64.0 0.5");
        out = run("tick", "info Cal");
        assertShows(out, "Cal", SERVER.tpaTeleportedMessage.get().replace("{name}", "Cid"));
        assertShows(out, "Cid", "§aCal §a已传送至你身边");
        assertShows(out, "Cal", "pos minecraft:overworld 30.5 70.0 0.5");
        assertShows(out, "Cal", "xp 7");
        assertFalse(out.contains("[Cal] bossbar"), out);
    }

    @Test
    void tpdenyTellsBothSides() {
        run("join Dee", "join Dot", "xp Dee 5", "Dee /tpa Dot");
        String out = run("Dot /tpdeny");
        assertShows(out, "Dee", SERVER.tpaDenySenderMessage.get().replace("{name}", "Dot"));
        assertShows(out, "Dot", SERVER.tpaDenyReceiverMessage.get());
        // The deny removes the request, so a later accept finds nothing.
        assertShows(run("Dot /tpaccept"), "Dot", SERVER.tpaNoRequestMessage.get());
    }

    @Test
    void tpalockRefusesBothWaysUntilToggledOff() {
        run("join Eli", "join Eve", "xp Eli 5", "xp Eve 5");
        assertShows(run("Eli /tpalock"), "Eli", SERVER.tpaLockedMessage.get());
        assertShows(run("Eve /tpa Eli"), "Eve", SERVER.tpaTargetLockedMessage.get());
        assertShows(run("Eli /tpa Eve"), "Eli", SERVER.tpaSelfLockedMessage.get());
        assertShows(run("Eli /tpalock"), "Eli", SERVER.tpaUnlockedMessage.get());
        assertShows(run("Eve /tpa Eli"), "Eve", SERVER.tpaSentMessage.get().replace("{name}", "Eli"));
    }

    @Test
    void expiredRequestsArePurgedAndLeavingPlayersDropped() throws InterruptedException {
        run("join Fay", "join Fin", "join Fox", "xp Fay 5", "xp Fox 5", "Fay /tpa Fin");
        // Sleeping past the 1000 ms timeout expires Fay's request, and the ticks then purge it.
        // Fox may then ask Fin without being refused as pending.
        Thread.sleep(1100);
        run("tick 20");
        assertShows(run("Fox /tpa Fin"), "Fox", SERVER.tpaSentMessage.get().replace("{name}", "Fin"));
        run("leave Fox");
        // Fox leaving drops his request, so Fin has nothing left to accept.
        assertShows(run("Fin /tpaccept"), "Fin", SERVER.tpaNoRequestMessage.get());

        run("join Gil", "join Gus", "xp Gil 5", "Gil /tpa Gus", "Gus /tpaccept", "leave Gil");
        // Gil leaves during the stand-still wait, and no teleport happens even after 25 ticks.
        assertFalse(run("tick 25").contains("已传送至"));
    }

    @Test
    void acceptingAnExpiredRequestIsRefused() throws InterruptedException {
        run("join Hal", "join Hub", "xp Hal 5", "Hal /tpa Hub");
        Thread.sleep(1100);
        // Accepting after the timeout gives the expired message rather than the no-request one.
        assertShows(run("Hub /tpaccept"), "Hub", SERVER.tpaExpiredMessage.get());
    }

    @Test
    void levelCostFollowsDivisorMinimumAndDimension() {
        run("join Ian", "join Ivo");
        // Distance 0 gives a cost of 0, which is raised to the minimum of 1.
        assertShows(run("Ian /tpa Ivo"), "Ian", notEnough(SERVER.tpaNotEnoughLevelsMessage.get(), 1, 0));
        run("xp Ian 9", "move Ian 105.5 64 0.5");
        // Distance 105 gives 105 / 10 = 10.5, rounded down to 10.
        assertShows(run("Ian /tpa Ivo"), "Ian", notEnough(SERVER.tpaNotEnoughLevelsMessage.get(), 10, 9));
        run("move Ian 0.5 64 0.5 the_nether", "xp Ian 8");
        // The same coordinates in another dimension cost 9 here, so changing dimension raises the
        // cost.
        assertShows(run("Ian /tpa Ivo"), "Ian", notEnough(SERVER.tpaNotEnoughLevelsMessage.get(), 9, 8));
    }

    @Test
    void acceptIsRefusedWhenTheSenderCanNoLongerPay() {
        run("join Jan", "join Jim", "xp Jan 5", "Jan /tpa Jim", "xp Jan 0");
        String out = run("Jim /tpaccept");
        // The cost is checked again on accept. Jan dropped to 0 levels after asking, so both sides
        // are told.
        assertShows(out, "Jan", notEnough(SERVER.tpaNotEnoughLevelsMessage.get(), 1, 0));
        assertShows(out, "Jim", notEnough(SERVER.tpaReceiverNotEnoughLevelsMessage.get(), 1, 0));
    }

    @Test
    void movingRestartsTheStandStillCount() {
        run("join Kai", "join Kim", "xp Kai 5", "move Kim 5.5 64 0.5", "Kai /tpa Kim", "Kim /tpaccept", "tick 10");
        run("move Kai 3 64 3");
        // Kai moved after standing still for 10 ticks. Twenty more ticks are not yet enough and
        // one further tick completes the wait, so the count started over.
        assertFalse(shows(run("tick 20"), "Kai", SERVER.tpaTeleportedMessage.get().replace("{name}", "Kim")));
        assertShows(run("tick"), "Kai", SERVER.tpaTeleportedMessage.get().replace("{name}", "Kim"));
    }

    @Test
    void aSecondAcceptedRequestReplacesTheFirstSession() {
        run("join Mia", "join Max", "join Moe", "xp Mia 5", "Mia /tpa Max", "Mia /tpa Moe", "Max /tpaccept", "Moe /tpaccept");
        // Both accepts start a session for Mia, and none is left after 20 ticks. The second
        // session therefore replaced the first rather than queuing behind it.
        assertFalse(run("tick 20", "info Mia").contains("[Mia] bossbar"));
    }

    @Test
    void selfAndPendingRequestsAreRefused() {
        run("join Lea", "join Lou", "join Lyn", "xp Lea 5", "xp Lyn 5");
        assertShows(run("Lea /tpa Lea"), "Lea", SERVER.tpaSelfMessage.get());
        run("Lea /tpa Lou");
        // Lou already has Lea's pending request, so Lyn's /tpahere to Lou is refused.
        assertShows(run("Lyn /tpahere Lou"), "Lyn", SERVER.tpaPendingMessage.get());
    }
}
