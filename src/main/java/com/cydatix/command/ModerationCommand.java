/*
 * Handles a family of moderation commands through one executor, switching on the registered
 * command name rather than the alias typed. Every command takes the target name as its first
 * argument. Most cases pass that name, plus the sender's name as actor, to a ModerationService
 * call and echo the returned text in yellow. The forcelogout case instead resolves an online
 * player and calls AuthMeBridgeService directly. Reasons are rebuilt from the remaining arguments,
 * and tab completion offers online player names.
 */
package com.cydatix.command;

import com.cydatix.service.AuthMeBridgeService;
import com.cydatix.service.ModerationService;
import com.cydatix.service.PlayerLookupUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ModerationCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final ModerationService moderationService;
    private final AuthMeBridgeService authMeBridgeService;

    public ModerationCommand(JavaPlugin plugin, ModerationService moderationService, AuthMeBridgeService authMeBridgeService) {
        this.plugin = plugin;
        this.moderationService = moderationService;
        this.authMeBridgeService = authMeBridgeService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked once for all commands so each case can read args[0] without a bounds check;
        // returning true suppresses Bukkit's usage text.
        if (args.length == 0) {
            sender.sendMessage(ChatColor.RED + "Target player required.");
            return true;
        }

        String target = args[0];
        String actor = sender.getName();

        // Switching on command.getName() lets aliases from plugin.yml reach the same case, and
        // lowercasing lets a mixed-case registration still match.
        switch (command.getName().toLowerCase()) {
            case "ban":
                sender.sendMessage(ChatColor.YELLOW + moderationService.ban(target, joinReason(args, 1, "No reason provided"), actor));
                break;
            case "tempban":
                // Requires player, duration and at least one reason word; a non-numeric duration
                // becomes 60 through parseLong, so /tempban bob x spam passes 60.
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Usage: /tempban <player> <durationMinutes> <reason>");
                    return true;
                }
                long duration = parseLong(args[1], 60L);
                sender.sendMessage(ChatColor.YELLOW + moderationService.tempBan(target, duration, joinReason(args, 2, "No reason provided"), actor));
                break;
            case "mute":
                long expiresAt = 0;
                int reasonIndex = 1;
                // The second argument counts as a duration only when it is numeric and something
                // follows it, so /mute bob 10 mutes with reason "10" and expiresAt 0, while /mute
                // bob 10 spam gives reason "spam" and expiresAt now + 600000 ms.
                if (args.length > 2 && isLong(args[1])) {
                    // isLong has already passed, so the 60 fallback is not reached here; minutes
                    // become an absolute epoch-millisecond time.
                    expiresAt = System.currentTimeMillis() + (parseLong(args[1], 60L) * 60_000L);
                    reasonIndex = 2;
                }
                sender.sendMessage(ChatColor.YELLOW + moderationService.mute(target, joinReason(args, reasonIndex, "No reason provided"), actor, expiresAt));
                break;
            case "unmute":
                sender.sendMessage(ChatColor.YELLOW + moderationService.unmute(target, actor));
                break;
            case "warn":
                sender.sendMessage(ChatColor.YELLOW + moderationService.warn(target, joinReason(args, 1, "No reason provided"), actor));
                break;
            case "kick":
                sender.sendMessage(ChatColor.YELLOW + moderationService.kick(target, joinReason(args, 1, "No reason provided"), actor));
                break;
            case "jail":
                sender.sendMessage(ChatColor.YELLOW + moderationService.jail(target, joinReason(args, 1, "No reason provided"), actor));
                break;
            case "unban":
                sender.sendMessage(ChatColor.YELLOW + moderationService.unban(target, actor));
                break;
            case "forcelogout":
                // forcelogout needs a live Player object, unlike the service calls, which take the
                // raw name even for offline targets.
                Player onlineTarget = PlayerLookupUtils.getPlayerResilient(target);
                if (onlineTarget == null) {
                    sender.sendMessage(ChatColor.RED + "That player must be online to force AuthMe logout.");
                    return true;
                }
                authMeBridgeService.forceLogout(onlineTarget);
                sender.sendMessage(ChatColor.YELLOW + "Forced AuthMe logout for " + onlineTarget.getName() + ".");
                break;
            case "clearwarnings":
                sender.sendMessage(ChatColor.YELLOW + moderationService.clearWarnings(target, actor));
                break;
            // Returning false for a command name this executor does not handle lets Bukkit print
            // that command's usage.
            default:
                return false;
        }
        return true;
    }

    /**
     * Joins every argument from startIndex on with single spaces, so [bob, spamming, chat] from 1
     * gives "spamming chat"; the fallback is used only when no argument sits at or past
     * startIndex.
     */
    private String joinReason(String[] args, int startIndex, String fallback) {
        if (args.length <= startIndex) {
            return fallback;
        }
        return Arrays.stream(args).skip(startIndex).collect(Collectors.joining(" "));
    }

    /**
     * Returns the fallback for any text Long.parseLong rejects, including blanks, decimals and
     * values beyond the long range.
     */
    private long parseLong(String input, long fallback) {
        try {
            return Long.parseLong(input);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Same parse as parseLong but reports only success, so a caller can decide whether an argument
     * is a number before consuming it.
     */
    private boolean isLong(String input) {
        try {
            Long.parseLong(input);
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument is always the target, so every command completes online player names,
        // unfiltered by what has been typed.
        if (args.length == 1) {
            List<String> names = new ArrayList<>();
            Bukkit.getOnlinePlayers().forEach(player -> names.add(player.getName()));
            return names;
        }
        // A command named coinflip gets heads or tails for its second argument; every other
        // command gets no suggestions past the first.
        if ("coinflip".equalsIgnoreCase(command.getName()) && args.length == 2) {
            return List.of("heads", "tails");
        }
        return Collections.emptyList();
    }
}
