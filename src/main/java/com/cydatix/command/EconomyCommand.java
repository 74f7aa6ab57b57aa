/*
 * Routes the player-only economy and gambling commands to EconomyGameService. /bal prints a
 * balance directly. Each game or daily claim returns a GameResult that reply() colours and sends.
 * Amount arguments are parsed here, but no range check happens in this class: unparsable input
 * becomes -1 and is still passed to the service.
 */
package com.cydatix.command;

import com.cydatix.model.GameResult;
import com.cydatix.service.EconomyGameService;
import com.cydatix.service.PlayerLookupUtils;

import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class EconomyCommand implements CommandExecutor, TabCompleter {

    private final EconomyGameService economyGameService;

    public EconomyCommand(EconomyGameService economyGameService) {
        this.economyGameService = economyGameService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Player-only command.");
            return true;
        }

        return switch (command.getName().toLowerCase()) {
            case "bal" -> {
                // With no argument the sender's own balance is shown. Any named player can be
                // looked up, and no permission is checked here.
                OfflinePlayer target = args.length > 0 ? PlayerLookupUtils.getOfflinePlayerResilient(args[0]) : player;
                // Name fallback order: the resolved name, then the typed argument, then the
                // sender's name. An unknown player is shown under the name that was typed.
                String resolvedName = target.getName() != null ? target.getName() : (args.length > 0 ? args[0] : player.getName());
                player.sendMessage(ChatColor.GOLD + resolvedName + "'s balance: " + ChatColor.GREEN + economyGameService.balance(target));
                yield true;
            }
            case "coinflip" -> {
                // Coinflip needs both an amount and a side. The side string is forwarded as typed,
                // with no check against heads or tails here.
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /coinflip <amount> <heads|tails>");
                    yield true;
                }
                reply(player, economyGameService.playCoinflip(player, parseAmount(args[0]), args[1]));
                yield true;
            }
            case "blackjack" -> {
                if (args.length < 1) {
                    player.sendMessage(ChatColor.RED + "Usage: /blackjack <amount>");
                    yield true;
                }
                reply(player, economyGameService.playBlackjack(player, parseAmount(args[0])));
                yield true;
            }
            case "lottery" -> {
                if (args.length < 1) {
                    player.sendMessage(ChatColor.RED + "Usage: /lottery <amount>");
                    yield true;
                }
                reply(player, economyGameService.playLottery(player, parseAmount(args[0])));
                yield true;
            }
            case "slots" -> {
                if (args.length < 1) {
                    player.sendMessage(ChatColor.RED + "Usage: /slots <amount>");
                    yield true;
                }
                reply(player, economyGameService.playSlots(player, parseAmount(args[0])));
                yield true;
            }
            case "daily" -> {
                reply(player, economyGameService.claimDaily(player));
                yield true;
            }
            default -> false;
        };
    }

    /**
     * Red means the result failed, green means it succeeded and won, and yellow means it succeeded
     * without a win.
     */
    private void reply(Player player, GameResult result) {
        ChatColor color = result.success() ? (result.won() ? ChatColor.GREEN : ChatColor.YELLOW) : ChatColor.RED;
        player.sendMessage(color + result.message());
    }

    /**
     * Parses the amount as a double, e.g. "10.5" gives 10.5, while "ten" throws
     * NumberFormatException and returns the -1 sentinel.
     */
    private double parseAmount(String input) {
        try {
            return Double.parseDouble(input);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the second coinflip argument, the side, gets suggestions.
        if ("coinflip".equalsIgnoreCase(command.getName()) && args.length == 2) {
            return List.of("heads", "tails");
        }
        return Collections.emptyList();
    }
}
