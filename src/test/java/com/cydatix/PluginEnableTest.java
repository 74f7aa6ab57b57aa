/*
 * Checks that enabling on a fresh server leaves the plug-in enabled with a config.yml, each listed
 * command and the expected SQLite tables. It also checks that a blank bot token only logs a
 * warning, while commands keep working.
 */
package com.cydatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PluginEnableTest extends StandInTest {

    @Test
    void enablesWithItsTablesConfigAndEveryCommand() throws SQLException {
        assertTrue(plugin().isEnabled());
        assertTrue(new File(plugin().getDataFolder(), "config.yml").isFile());
        for (String name : List.of("link", "linkdc", "unlink", "profile", "bal", "coinflip", "blackjack", "lottery", "slots", "daily", "trade",
            "ban", "tempban", "mute", "unmute", "warn", "kick", "jail", "unban", "forcelogout", "clearwarnings",
            "maintenance", "logmc", "serverstatus", "players")) {
            // The command name is passed as the failure message, so a missing entry names itself.
            assertNotNull(plugin().getCommand(name), name);
        }
        Set<String> tables = new HashSet<>();
        // The test opens its own connection to the database file and reads the table names from
        // sqlite_master, rather than going through the plug-in.
        String url = "jdbc:sqlite:" + new File(plugin().getDataFolder(), "cydatix.db").getAbsolutePath();
        try (Connection connection = DriverManager.getConnection(url);
             ResultSet resultSet = connection.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            while (resultSet.next()) {
                tables.add(resultSet.getString(1));
            }
        }
        // containsAll allows extra tables; on failure the message lists the tables that were
        // found.
        assertTrue(tables.containsAll(Set.of("settings", "link_requests", "captcha_challenges", "linked_accounts", "player_meta", "audit_logs",
            "economy_transactions", "punishments", "pending_claims", "offline_inventories")), tables.toString());
    }

    @Test
    void aBlankTokenLeavesTheBotStoppedAndThePluginRunning() {
        // The warning was printed while the plug-in was enabling, before any run, so it is looked
        // up in the full output list.
        assertTrue(console.server().output().contains("[CydaTix WARNING] Discord bot not started: bot.token is blank in config.yml."));
        // The last line printed by the run must be the /players reply, so commands still answer
        // while the bot is stopped.
        assertEquals("CONSOLE> Online players: Steve", run("join Steve", "/players").lines().reduce((a, b) -> b).orElseThrow());
    }
}
