/*
 * Runs the management commands from the console and checks their replies. Maintenance mode blocks
 * joins with the whitelist message, /logmc filters logs by player, and /serverstatus and /players
 * report who is online. A player without the permission is refused.
 */
package com.cydatix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ManagementCommandTest extends StandInTest {

    @Test
    void maintenanceRefusesJoinsUntilTurnedOff() {
        String out = run("/maintenance on", "join Alex");
        assertTrue(out.contains("CONSOLE> Maintenance mode enabled."), out);
        // Maintenance refuses joins with the whitelist message, and turning it off lets the same
        // name join.
        assertTrue(out.contains("Alex could not join: You are not whitelisted on this server!"), out);
        out = run("/maintenance off", "join Alex");
        assertTrue(out.contains("Alex joined the game"), out);
    }

    @Test
    void logmcFindsTheJoinOfOnePlayer() {
        String out = run("join Steve", "join Alex", "/logmc Steve");
        assertTrue(out.contains("JOIN user=Steve discord=unlinked platform=Java"), out);
        // Only Steve's own entries are listed, and a name with no entries gets a fixed reply.
        assertTrue(!out.contains("user=Alex"), out);
        assertTrue(run("/logmc Nobody").contains("CONSOLE> No logs found."));
    }

    @Test
    void serverstatusAndPlayersShowWhoIsOnline() {
        assertTrue(run("/players").contains("CONSOLE> No players online."));
        String out = run("join Steve", "join Alex", "/serverstatus", "/players");
        // Steve joined first yet is listed after Alex, so names come out in name order.
        assertTrue(out.contains("CONSOLE> CydaTix status: players=2/20, whitelist=false, chat-channel=unbound"), out);
        assertTrue(out.contains("CONSOLE> Online players: Alex, Steve"), out);
    }

    @Test
    void managementNeedsItsPermission() {
        assertTrue(run("join Steve", "Steve /maintenance on").contains("Steve> I'm sorry, but you do not have permission"));
    }
}
