/*
 * Handles the player-only in-game commands for Discord linking and profile lookup. Java players
 * use /link, which requires AuthMe to be available and the player to be registered and logged in.
 * Players that FloodgateService reports as Bedrock use /linkdc, which skips every AuthMe check.
 * Both ask LinkingService for a one-time code, record the event through LoggingService and show
 * the code, which the player then completes on Discord. /unlink deletes the stored link by UUID,
 * and /profile combines the LinkRepository entry with AuthMe data.
 */
package com.cydatix.command;

import com.cydatix.database.repository.LinkRepository;
import com.cydatix.service.AuthMeBridgeService;
import com.cydatix.service.FloodgateService;
import com.cydatix.service.LinkingService;
import com.cydatix.service.LoggingService;
import com.cydatix.service.PlayerLookupUtils;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class AuthCommand implements CommandExecutor, TabCompleter {

    /**
     * Timestamps are printed to the minute in the server JVM's default time zone, so the shown
     * time depends on the host's zone setting.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        .withZone(ZoneId.systemDefault());

    private final JavaPlugin plugin;
    private final AuthMeBridgeService authMeBridgeService;
    private final LinkingService linkingService;
    private final LinkRepository linkRepository;
    private final LoggingService loggingService;
    private final FloodgateService floodgateService;

    public AuthCommand(JavaPlugin plugin,
                       AuthMeBridgeService authMeBridgeService,
                       LinkingService linkingService,
                       LinkRepository linkRepository,
                       LoggingService loggingService,
                       FloodgateService floodgateService) {
        this.plugin = plugin;
        this.authMeBridgeService = authMeBridgeService;
        this.linkingService = linkingService;
        this.linkRepository = linkRepository;
        this.loggingService = loggingService;
        this.floodgateService = floodgateService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders that are not players, such as the console, get a message and true, so Bukkit
        // does not also print the usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Player-only command.");
            return true;
        }

        // command.getName() is the registered command name, not the typed label, so aliases reach
        // the same branch. The false default makes Bukkit show the plugin.yml usage.
        return switch (command.getName().toLowerCase()) {
            case "link" -> handleLink(player);
            case "linkdc" -> handleLinkdc(player);
            case "unlink" -> handleUnlink(player);
            case "profile" -> handleProfile(player, args);
            default -> false;
        };
    }

    /**
     * Checks run in a fixed order and each failure sends a message and returns true. A Bedrock
     * player is redirected first, then AuthMe availability, registration by name and login are
     * checked. A code is created only after all four pass.
     */
    private boolean handleLink(Player player) {
        if (floodgateService.isBedrockPlayer(player)) {
            player.sendMessage(ChatColor.RED + "Bedrock players do not have an AuthMe password. Please run " + ChatColor.YELLOW + "/linkdc" + ChatColor.RED + " instead.");
            return true;
        }

        if (!authMeBridgeService.isAvailable()) {
            player.sendMessage(ChatColor.RED + "AuthMe is required for Discord linking on this server.");
            return true;
        }
        if (!authMeBridgeService.isRegistered(player.getName())) {
            player.sendMessage(ChatColor.RED + "Register in AuthMe first before linking Discord.");
            return true;
        }
        if (!authMeBridgeService.isAuthenticated(player)) {
            player.sendMessage(ChatColor.RED + "Log into AuthMe first, then run /link again.");
            return true;
        }

        String code = linkingService.createLinkCode(player);
        // The code itself is not passed to the audit log; the last argument is an empty string.
        loggingService.logPlayerEvent(player, "LINK_CODE", "Generated one-time Discord verification code through AuthMe link flow", "");
        player.sendMessage(ChatColor.AQUA + "Your one-time Discord link code is: " + ChatColor.WHITE + code);
        player.sendMessage(ChatColor.GRAY + "Go to Discord, open the DM from the bot or run " + ChatColor.YELLOW + "/link" + ChatColor.GRAY + " or " + ChatColor.YELLOW + "/verify" + ChatColor.GRAY + " on Discord to start the secure linking flow.");
        return true;
    }

    private boolean handleLinkdc(Player player) {
        // No AuthMe checks apply here: Floodgate detection alone decides whether a Bedrock code is
        // issued.
        if (!floodgateService.isBedrockPlayer(player)) {
            player.sendMessage(ChatColor.RED + "This command is only for Bedrock players. Please run " + ChatColor.YELLOW + "/link" + ChatColor.RED + " instead.");
            return true;
        }

        String code = linkingService.createLinkCode(player);
        loggingService.logPlayerEvent(player, "LINK_CODE_BEDROCK", "Generated one-time Bedrock Discord verification code", "");
        player.sendMessage(ChatColor.AQUA + "Your one-time Bedrock Discord link code is: " + ChatColor.WHITE + code);
        player.sendMessage(ChatColor.GRAY + "Go to Discord, open the DM from the bot or run " + ChatColor.YELLOW + "/link" + ChatColor.GRAY + " or " + ChatColor.YELLOW + "/verify" + ChatColor.GRAY + " on Discord to start the secure linking flow.");
        return true;
    }

    private boolean handleUnlink(Player player) {
        // No existing link is required, so UNLINK is logged and the removal message is sent even
        // if the player had no link.
        linkRepository.unlinkByUuid(player.getUniqueId());
        loggingService.logPlayerEvent(player, "UNLINK", "Discord account unlinked from Minecraft", "");
        player.sendMessage(ChatColor.YELLOW + "Your Discord link was removed.");
        return true;
    }

    private boolean handleProfile(Player player, String[] args) {
        // A name argument is honoured only with cydatix.admin.logs. Without it, the argument is
        // silently ignored and the caller's own profile is shown.
        String targetName = args.length > 0 && player.hasPermission("cydatix.admin.logs") ? args[0] : player.getName();
        // A name argument is only used with cydatix.admin.logs. getName() can be null for a player
        // the server has never seen, so the typed name is kept as a fallback, e.g. "/profile
        // Steve" for an unknown player reports "Steve".
        OfflinePlayer target = PlayerLookupUtils.getOfflinePlayerResilient(targetName);
        String resolvedName = target.getName() != null ? target.getName() : targetName;

        // AuthMe lookups use the resolved name, while the Discord lookup below uses the target's
        // UUID.
        if (!authMeBridgeService.isAvailable()) {
            player.sendMessage(ChatColor.RED + "AuthMe is not available.");
            return true;
        }
        if (!authMeBridgeService.isRegistered(resolvedName)) {
            player.sendMessage(ChatColor.RED + "That player is not registered in AuthMe.");
            return true;
        }

        // When no link is stored for the UUID, "unlinked" is shown instead of an ID.
        String discord = linkRepository.findByUuid(target.getUniqueId()).map(link -> link.discordId()).orElse("unlinked");
        player.sendMessage(ChatColor.GOLD + "Profile for " + resolvedName);
        player.sendMessage(ChatColor.GRAY + "Discord: " + discord);
        player.sendMessage(ChatColor.GRAY + "Auth provider: AuthMe");
        player.sendMessage(ChatColor.GRAY + "Registered in AuthMe: yes");
        // A missing login time prints "unknown" and a missing IP prints "hidden/unavailable".
        player.sendMessage(ChatColor.GRAY + "Last login: " + authMeBridgeService.getLastLoginTime(resolvedName).map(FORMATTER::format).orElse("unknown"));
        player.sendMessage(ChatColor.GRAY + "Last IP: " + authMeBridgeService.getLastIp(resolvedName).orElse("hidden/unavailable"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first /profile argument completes, and only with names of online players. The
        // list is offered to every sender, including those whose argument is ignored without the
        // admin permission.
        if ("profile".equalsIgnoreCase(command.getName()) && args.length == 1) {
            List<String> names = new ArrayList<>();
            Bukkit.getOnlinePlayers().forEach(player -> names.add(player.getName()));
            return names;
        }
        return Collections.emptyList();
    }
}
