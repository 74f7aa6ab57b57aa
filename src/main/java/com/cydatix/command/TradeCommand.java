/*
 * Lets players invite each other to trade and accept those invites, with pending invites held by
 * TradeService and the trade window run by TradeGUIManager. Sending an invite needs both players
 * online, distinct and present in LinkRepository. The invite is then recorded, and the target gets
 * a clickable chat message that runs the accept form. Accepting resolves the inviter, either the
 * sole pending one or a named one whose invite is confirmed, then removes that invite and opens a
 * shared GUI session. Tab completion offers the accept keyword and online names matching the typed
 * prefix.
 */
package com.cydatix.command;

import com.cydatix.database.repository.LinkRepository;
import com.cydatix.discord.DiscordBotService;
import com.cydatix.listener.TradeGUIManager;
import com.cydatix.service.TradeService;

import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class TradeCommand implements CommandExecutor, TabCompleter {
    private final LinkRepository linkRepository;
    private final TradeService tradeService;
    private final DiscordBotService discordBotService;
    private final TradeGUIManager tradeGUIManager;

    public TradeCommand(LinkRepository linkRepository, TradeService tradeService, DiscordBotService discordBotService, TradeGUIManager tradeGUIManager) {
        this.linkRepository = linkRepository;
        this.tradeService = tradeService;
        this.discordBotService = discordBotService;
        this.tradeGUIManager = tradeGUIManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Invites and sessions are keyed by player UUIDs, so non-player senders such as the
        // console are refused before anything else.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(org.bukkit.ChatColor.RED + "This command can only be used by players.");
            return true;
        }
        // In the accept branch the sender is the invite's target, hence the name; in the invite
        // branch the same player is the inviter.
        UUID targetUuid = player.getUniqueId();

        // Checked before the invite path, so a first argument of accept in any letter case always
        // means accepting rather than inviting a player of that name.
        if (args.length > 0 && args[0].equalsIgnoreCase("accept")) {
            Player senderPlayer = null;
            if (args.length < 2) {
                // Without a name, the choice is unambiguous only with exactly one pending inviter;
                // none or several end the command with a message, and a single inviter is looked
                // up by UUID and must still be online.
                java.util.List<java.util.UUID> pending = tradeService.getInvitesFor(targetUuid);
                if (pending.isEmpty()) {
                    player.sendMessage(org.bukkit.ChatColor.RED + "❌ You do not have any pending trade invitations.");
                    return true;
                }
                if (pending.size() > 1) {
                    player.sendMessage(org.bukkit.ChatColor.RED + "❌ You have multiple pending trade invitations. Please specify who you want to trade with: " + org.bukkit.ChatColor.YELLOW + "/trade accept <player>");
                    return true;
                }
                UUID senderUuid = pending.get(0);
                senderPlayer = Bukkit.getPlayer(senderUuid);
                if (senderPlayer == null || !senderPlayer.isOnline()) {
                    player.sendMessage(org.bukkit.ChatColor.RED + "❌ That player is offline.");
                    return true;
                }
            } else {
                // With a name, the player is resolved first and the invite is then checked in the
                // direction inviter to this player, so an invite this player sent the other way
                // does not count.
                senderPlayer = com.cydatix.service.PlayerLookupUtils.getPlayerResilient(args[1]);
                if (senderPlayer == null || !senderPlayer.isOnline()) {
                    player.sendMessage(org.bukkit.ChatColor.RED + "❌ That player is offline.");
                    return true;
                }
                UUID senderUuid = senderPlayer.getUniqueId();
                if (!tradeService.hasInviteFrom(senderUuid, targetUuid)) {
                    player.sendMessage(org.bukkit.ChatColor.RED + "❌ You do not have a pending trade invitation from " + senderPlayer.getName() + ".");
                    return true;
                }
            }

            // Both branches guarantee senderPlayer is non-null and online by this point, so its
            // UUID and name can be used without further checks.
            UUID senderUuid = senderPlayer.getUniqueId();
            // Accepted: remove the pending invite
            tradeService.removeInGameInvite(senderUuid, targetUuid);
            // Open the trade window for both players
            tradeGUIManager.startGUISession(senderPlayer, player);
            player.sendMessage(org.bukkit.ChatColor.GREEN + "🤝 Trade session started! Drag and drop items to trade, and click the Ender Chest icon to trade items from your Ender Chest.");
            senderPlayer.sendMessage(org.bukkit.ChatColor.GREEN + "🤝 " + player.getName() + " accepted your trade request! Drag and drop items to trade, and click the Ender Chest icon to trade items from your Ender Chest.");
            return true;
        }

        // Reached only when the first argument is not accept; an empty argument list gets the
        // usage line.
        if (args.length == 0) {
            player.sendMessage(org.bukkit.ChatColor.RED + "Usage: /trade <player> or /trade accept [player]");
            return true;
        }

        String targetName = args[0];

        // Only the first argument names the target; any further words are ignored.
        Player targetPlayer = com.cydatix.service.PlayerLookupUtils.getPlayerResilient(targetName);
        if (targetPlayer == null || !targetPlayer.isOnline()) {
            player.sendMessage(org.bukkit.ChatColor.RED + "❌ That player is offline.");
            return true;
        }
        // Self-invites are refused after name resolution, so any name form that resolves back to
        // the sender is caught.
        if (targetPlayer.equals(player)) {
            player.sendMessage(org.bukkit.ChatColor.RED + "❌ You cannot trade with yourself.");
            return true;
        }
        // Both sides must have a link record; the inviter is checked first, so an unlinked sender
        // is told to use /link before hearing about the target.
        if (linkRepository.findByUuid(player.getUniqueId()).isEmpty()) {
            player.sendMessage(org.bukkit.ChatColor.RED + "❌ You must link your Minecraft account to Discord first! Use /link");
            return true;
        }
        if (linkRepository.findByUuid(targetPlayer.getUniqueId()).isEmpty()) {
            player.sendMessage(org.bukkit.ChatColor.RED + "❌ That player has not linked their Discord account to CydaTix.");
            return true;
        }

        // Send in-game invite
        tradeService.addInGameInvite(player.getUniqueId(), targetPlayer.getUniqueId());
        // The invite is stored before the target is notified, so it is already in TradeService
        // when the target runs accept.
        player.sendMessage(org.bukkit.ChatColor.GREEN + "📨 Sent trade invitation to " + targetPlayer.getName() + ".");

        // The proposal is built from three components so that only the middle button is clickable;
        // its RUN_COMMAND sends /trade accept with the inviter's name, which takes the named
        // accept path above.
        TextComponent prefix = new TextComponent(org.bukkit.ChatColor.GOLD + "🤝 " + player.getName() + " has sent you a trade proposal! ");
        TextComponent clickBtn = new TextComponent(org.bukkit.ChatColor.AQUA + "" + org.bukkit.ChatColor.BOLD + "[CLICK HERE TO ACCEPT]");
        clickBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/trade accept " + player.getName()));
        clickBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(org.bukkit.ChatColor.GREEN + "Click to instantly accept the trade invitation from " + player.getName()).create()));
        // The suffix spells out the same command as plain text for players who type it instead of
        // clicking.
        TextComponent suffix = new TextComponent(org.bukkit.ChatColor.YELLOW + " or type " + org.bukkit.ChatColor.GREEN + "/trade accept " + player.getName() + org.bukkit.ChatColor.YELLOW + " to start!");

        TextComponent message = new TextComponent();
        message.addExtra(prefix);
        message.addExtra(clickBtn);
        message.addExtra(suffix);

        // spigot().sendMessage delivers the component with its click and hover events intact
        // rather than as flattened text.
        targetPlayer.spigot().sendMessage(message);
        return true;
    }

    @Override
    public java.util.List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // accept is offered for the first argument whatever was typed, followed by online names
        // whose lowercase form starts with the typed prefix, so "al" matches Alex but not Sal.
        if (args.length == 1) {
            java.util.List<String> completions = new java.util.ArrayList<>();
            completions.add("accept");
            for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(p.getName());
                }
            }
            return completions;
        }
        // After accept, the second argument completes names the same way; the list is not limited
        // to players who actually sent an invite.
        if (args.length == 2 && args[0].equalsIgnoreCase("accept")) {
            java.util.List<String> completions = new java.util.ArrayList<>();
            for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                    completions.add(p.getName());
                }
            }
            return completions;
        }
        // Any other argument position gets no suggestions.
        return java.util.Collections.emptyList();
    }
}
