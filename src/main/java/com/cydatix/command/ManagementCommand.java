/*
 * Runs the server-management commands maintenance, logmc, serverstatus and players. Unlike the
 * other command classes it accepts any sender, including the console. Maintenance switches the
 * server whitelist on or off. logmc asks LoggingService for up to 10 audit entries filtered by
 * player and event and prints each in its formatted form. serverstatus and players report live
 * server state along with the chat bridge's bound channel.
 */
package com.cydatix.command;

import com.cydatix.model.AuditLogEntry;
import com.cydatix.service.ChatBridgeService;
import com.cydatix.service.LoggingService;

import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ManagementCommand implements CommandExecutor, TabCompleter {

    private final JavaPlugin plugin;
    private final ChatBridgeService chatBridgeService;
    private final LoggingService loggingService;

    public ManagementCommand(JavaPlugin plugin, ChatBridgeService chatBridgeService, LoggingService loggingService) {
        this.plugin = plugin;
        this.chatBridgeService = chatBridgeService;
        this.loggingService = loggingService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return switch (command.getName().toLowerCase()) {
            case "maintenance" -> {
                if (args.length < 1) {
                    sender.sendMessage(ChatColor.RED + "Usage: /maintenance <on|off>");
                    yield true;
                }
                // Only "on" (any case) enables maintenance; any other word turns the whitelist
                // off, e.g. "/maintenance yes" disables it.
                boolean enabled = args[0].equalsIgnoreCase("on");
                plugin.getServer().setWhitelist(enabled);
                sender.sendMessage(ChatColor.YELLOW + "Maintenance mode " + (enabled ? "enabled" : "disabled") + ".");
                yield true;
            }
            case "logmc" -> {
                // Missing filters are passed as empty strings. How an empty filter matches is up
                // to LoggingService.findRecent, which is asked for at most 10 entries.
                String playerFilter = args.length > 0 ? args[0] : "";
                String eventFilter = args.length > 1 ? args[1] : "";
                List<AuditLogEntry> entries = loggingService.findRecent(playerFilter, eventFilter, 10);
                if (entries.isEmpty()) {
                    sender.sendMessage(ChatColor.RED + "No logs found.");
                    yield true;
                }
                sender.sendMessage(ChatColor.GOLD + "CydaTix logs:");
                for (AuditLogEntry entry : entries) {
                    sender.sendMessage(ChatColor.GRAY + loggingService.formatEntry(entry));
                }
                yield true;
            }
            case "serverstatus" -> {
                // A blank bound channel ID is reported as "unbound"; otherwise the ID itself is
                // printed.
                sender.sendMessage(ChatColor.GOLD + "CydaTix status: " + ChatColor.GRAY
                    + "players=" + plugin.getServer().getOnlinePlayers().size() + "/" + plugin.getServer().getMaxPlayers()
                    + ", whitelist=" + plugin.getServer().hasWhitelist()
                    + ", chat-channel=" + (chatBridgeService.boundChannelId().isBlank() ? "unbound" : chatBridgeService.boundChannelId()));
                yield true;
            }
            case "players" -> {
                // The empty case returns early with its own message. Otherwise names are sorted in
                // natural String order, which is case-sensitive so uppercase names come first, and
                // joined with ", ", e.g. "Alex, Steve".
                if (plugin.getServer().getOnlinePlayers().isEmpty()) {
                    sender.sendMessage(ChatColor.GRAY + "No players online.");
                    yield true;
                }
                String names = plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .sorted()
                    .reduce((left, right) -> left + ", " + right)
                    .orElse("");
                sender.sendMessage(ChatColor.GOLD + "Online players: " + ChatColor.GRAY + names);
                yield true;
            }
            default -> false;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first maintenance argument gets the on/off suggestions.
        if ("maintenance".equalsIgnoreCase(command.getName()) && args.length == 1) {
            return List.of("on", "off");
        }
        return Collections.emptyList();
    }
}
