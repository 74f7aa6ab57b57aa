/*
 * Covers ban, tempban, mute, jail, kick, forcelogout and warnings, issued mostly from the console
 * against Bob. Each command is checked through join refusals, chat results, messages to the target
 * and the /logmc trail.
 */
package com.cydatix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModerationCommandTest extends StandInTest {

    @Test
    void banKicksAndKeepsThePlayerOutUntilUnbanned() {
        String out = run("join Bob", "/ban Bob cheating", "join Bob");
        // Banning kicks the online player at once and refuses later joins until /unban. The log
        // keeps the reason as details.
        assertTrue(out.contains("Bob was kicked: Banned: cheating") && out.contains("CONSOLE> Banned Bob."), out);
        assertTrue(out.contains("Bob could not join: You are banned from this server."), out);
        out = run("/unban Bob", "join Bob", "/logmc Bob BAN");
        assertTrue(out.contains("Bob joined the game") && out.contains("BAN user=Bob") && out.contains("details=cheating"), out);
    }

    @Test
    void tempbanLastsItsMinutes() {
        // A 30-minute tempban blocks the join, while a zero-minute one has already lapsed. Missing
        // arguments print the usage.
        assertTrue(run("/tempban Bob 30 griefing", "join Bob").contains("Bob could not join"));
        assertTrue(run("/tempban Alex 0 griefing", "join Alex").contains("Alex joined the game"));
        assertTrue(run("/tempban Alex").contains("CONSOLE> Usage: /tempban <player> <durationMinutes> <reason>"));
    }

    @Test
    void aMutedPlayerCannotChatUntilUnmutedOrExpired() {
        run("join Bob", "Bob /register secret secret");
        // Registering logs Bob in, so the mute is the only thing stopping his chat.
        assertTrue(run("/mute Bob 10 spam", "chat Bob hi").contains("Bob> You are muted."));
        assertTrue(run("/unmute Bob", "chat Bob hi").contains("CONSOLE> <Bob> hi"));
        // A duration of -1 counts as already expired, so chat goes through without the muted
        // message.
        String out = run("/mute Bob -1 spam", "chat Bob again");
        assertTrue(out.contains("CONSOLE> <Bob> again"), out);
        assertFalse(out.contains("You are muted"), out);
    }

    @Test
    void aJailedPlayerIsToldOnJoin() {
        // Jail tells an online player at once, and he is told again when he rejoins.
        assertTrue(run("join Bob", "/jail Bob griefing").contains("Bob> You have been jailed by staff. Movement restrictions apply."));
        assertTrue(run("quit Bob", "join Bob").contains("Bob> You are currently jailed by staff."));
    }

    @Test
    void kickAndForcelogoutActOnAnOnlinePlayer() {
        run("join Bob", "Bob /register secret secret");
        String out = run("/forcelogout Bob", "chat Bob hi");
        // forcelogout keeps Bob online but logged out, so chat asks him to log in. After the kick
        // he is offline and forcelogout refuses.
        assertTrue(out.contains("CONSOLE> Forced AuthMe logout for Bob.") && out.contains("Bob> Please finish AuthMe login before chatting."), out);
        assertTrue(run("/kick Bob bye", "/players").contains("CONSOLE> No players online."));
        assertTrue(run("/forcelogout Bob").contains("CONSOLE> That player must be online to force AuthMe logout."));
    }

    @Test
    void warnAndClearwarningsAreLogged() {
        String out = run("join Bob", "/warn Bob be nice", "/clearwarnings Bob", "/logmc Bob");
        assertTrue(out.contains("Bob> Warning: be nice") && out.contains("CONSOLE> Warnings cleared for Bob."), out);
        assertTrue(out.contains("WARN user=Bob") && out.contains("CLEAR_WARNINGS user=Bob"), out);
        // A warning without a target is refused, and Bob, who lacks the permission, cannot ban.
        assertTrue(run("/warn").contains("CONSOLE> Target player required."));
        assertTrue(run("Bob /ban Steve").contains("Bob> I'm sorry, but you do not have permission"));
    }
}
