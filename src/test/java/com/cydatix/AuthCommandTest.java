/*
 * Drives the /link, /linkdc, /unlink and /profile commands through scripted run lines, where a
 * name prefix such as "Steve /link" sends a command as that player and a bare slash sends it from
 * the console. Each test then checks the messages the player was sent and the entries that /logmc
 * prints. The order of lines within one run call sets up registration, login and platform before
 * the command under test.
 */
package com.cydatix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AuthCommandTest extends StandInTest {

    @Test
    void linkGivesALoggedInJavaPlayerACode() {
        String out = run("join Steve", "Steve /register secret secret", "Steve /link", "/logmc Steve LINK_CODE");
        // The code must be exactly five characters drawn from upper-case letters and the digits 2
        // to 9. Only its shape is checked, never a particular value.
        assertTrue(out.matches("(?s).*Steve> Your one-time Discord link code is: [A-Z2-9]{5}\n.*"), out);
        assertTrue(out.contains("LINK_CODE user=Steve"), out);
    }

    @Test
    void linkRefusesBedrockUnregisteredAndLoggedOutPlayers() {
        assertTrue(run("join Bob bedrock", "Bob /link").contains("Bob> Bedrock players do not have an AuthMe password. Please run /linkdc instead."));
        assertTrue(run("join Steve", "Steve /link").contains("Steve> Register in AuthMe first before linking Discord."));
        // Registering logs Steve in. Quitting and rejoining leaves him registered but logged out,
        // which gives the third refusal case.
        String out = run("Steve /register secret secret", "quit Steve", "join Steve", "Steve /link");
        assertTrue(out.contains("Steve> Log into AuthMe first, then run /link again."), out);
    }

    @Test
    void linkdcIsForBedrockPlayersOnly() {
        assertTrue(run("join Bob bedrock", "Bob /linkdc").matches("(?s).*Bob> Your one-time Bedrock Discord link code is: [A-Z2-9]{5}\n.*"));
        assertTrue(run("join Steve", "Steve /linkdc").contains("Steve> This command is only for Bedrock players. Please run /link instead."));
    }

    @Test
    void unlinkRemovesTheLinkAndLogsIt() {
        run("join Steve", "Steve /register secret secret");
        link("Steve");
        assertTrue(run("Steve /profile").contains("Steve> Discord: id-Steve"));
        String out = run("Steve /unlink", "Steve /profile", "/logmc Steve UNLINK");
        assertTrue(out.contains("Steve> Your Discord link was removed."), out);
        assertTrue(out.contains("Steve> Discord: unlinked"), out);
        assertTrue(out.contains("UNLINK user=Steve"), out);
    }

    @Test
    void profileShowsAnotherPlayerOnlyWithThePermission() {
        run("join Steve", "Steve /register secret secret", "join Alex", "Alex /register other other");
        String own = run("Steve /profile Alex");
        // Without the permission, naming another player still shows the caller's own profile
        // instead of refusing. The last-login field is filled because Steve has logged in.
        assertTrue(own.contains("Steve> Profile for Steve") && own.contains("Steve> Last IP: 127.0.0.1"), own);
        assertFalse(own.contains("Last login: unknown"), own);
        // op grants the permission, so the named player's profile is shown. An unregistered name
        // gets its own message.
        assertTrue(run("op Steve", "Steve /profile Alex").contains("Steve> Profile for Alex"));
        assertTrue(run("Steve /profile Nobody").contains("Steve> That player is not registered in AuthMe."));
    }

    @Test
    void linkAndProfileNeedAuthMe() throws ReflectiveOperationException {
        // With AuthMe left out, /link and /profile each report that it is missing, and each uses a
        // different message.
        restartWithout("AuthMe");
        String out = run("join Steve", "Steve /link", "Steve /profile");
        assertTrue(out.contains("Steve> AuthMe is required for Discord linking on this server."), out);
        assertTrue(out.contains("Steve> AuthMe is not available."), out);
    }
}
