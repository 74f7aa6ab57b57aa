/*
 * Handles player join and quit. On join it applies a stored offline inventory if that record is
 * flagged for sync, records the join time and logs the join. It then hands pending claims out at
 * once, or only after a repeating watch sees AuthMe authentication. On quit it stores the live
 * inventory and ender chest, logs the session length in minutes and stops any watch still running.
 * The two concurrent maps link each player's join to the later quit and watch ticks. Claims are
 * read off the main thread, granted on it, and each is deleted asynchronously.
 */
package com.cydatix.listener;

import com.cydatix.database.repository.PendingClaimRepository;
import com.cydatix.service.AuthMeBridgeService;
import com.cydatix.service.LoggingService;
import com.cydatix.service.ModerationService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerConnectionListener implements Listener {
    private final JavaPlugin plugin;
    private final AuthMeBridgeService authMeBridgeService;
    private final LoggingService loggingService;
    private final ModerationService moderationService;
    private final PendingClaimRepository pendingClaimRepository;
    private final com.cydatix.database.repository.OfflineInventoryRepository offlineInventoryRepository;
    /**
     * Holds one repeating scheduler task id per player still waiting to authenticate; cancelWatch
     * and onQuit remove the entry and cancel the task together.
     */
    private final Map<UUID, Integer> authWatchTasks = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds stored at join and taken out again at quit to work out the session
     * length.
     */
    private final Map<UUID, Long> joinTimes = new ConcurrentHashMap<>();

    public PlayerConnectionListener(
            JavaPlugin plugin,
            AuthMeBridgeService authMeBridgeService,
            LoggingService loggingService,
            ModerationService moderationService,
            PendingClaimRepository pendingClaimRepository,
            com.cydatix.database.repository.OfflineInventoryRepository offlineInventoryRepository
    ) {
        this.plugin = plugin;
        this.authMeBridgeService = authMeBridgeService;
        this.loggingService = loggingService;
        this.moderationService = moderationService;
        this.pendingClaimRepository = pendingClaimRepository;
        this.offlineInventoryRepository = offlineInventoryRepository;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (moderationService.isJailed(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "You are currently jailed by staff.");
        }

        // Apply inventory changes made while the player was offline
        try {
            var offlineInv = offlineInventoryRepository.load(player.getUniqueId());
            // A missing record (null) or any flag value other than 1 leaves the player's current
            // inventory untouched.
            if (offlineInv != null && offlineInv.needsSync() == 1) {
                // Restore inventory and ender chest from the stored data
                com.cydatix.database.repository.OfflineInventoryRepository.deserialize(offlineInv.inventoryData(), player.getInventory());
                com.cydatix.database.repository.OfflineInventoryRepository.deserialize(offlineInv.enderchestData(), player.getEnderChest());
                
                // Clear sync flag to prevent re-applying it again
                offlineInventoryRepository.save(player.getUniqueId(), offlineInv.inventoryData(), offlineInv.enderchestData(), 0);
                
                player.sendMessage(ChatColor.GREEN + "🤝 **Offline inventory changes synchronized successfully!**");
            }
        } catch (Exception e) {
            // The failure is only logged; the join still goes on to logging and claim handling.
            plugin.getLogger().severe("Failed to load/sync offline inventory for " + player.getName() + ": " + e.getMessage());
        }

        joinTimes.put(player.getUniqueId(), System.currentTimeMillis());
        loggingService.logPlayerEvent(player, "JOIN", "Player joined the server", "");

        // Without AuthMe there is no login to wait for, so claims are handed out right away.
        if (!authMeBridgeService.isAvailable()) {
            checkAndProcessPendingClaims(player);
            return;
        }

        if (authMeBridgeService.isAuthenticated(player)) {
            loggingService.logPlayerEvent(player, "AUTHME_SESSION", "Player was already authenticated by AuthMe on join", "");
            checkAndProcessPendingClaims(player);
            return;
        }

        // Whether the name was registered at join time decides later whether the success is logged
        // as a login or a registration.
        watchForAuthentication(player.getUniqueId(), player.getName(), authMeBridgeService.isRegistered(player.getName()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Save the current inventory and ender chest
        try {
            String invData = com.cydatix.database.repository.OfflineInventoryRepository.serialize(player.getInventory());
            String ecData = com.cydatix.database.repository.OfflineInventoryRepository.serialize(player.getEnderChest());
            // The flag is stored as 0 because this is the live state, so the next join has nothing
            // to apply.
            offlineInventoryRepository.save(player.getUniqueId(), invData, ecData, 0);
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save offline inventory for " + player.getName() + ": " + e.getMessage());
        }

        // If there is no join time, the value is 0 and the session is logged as 0 minutes.
        long joinedAt = joinTimes.containsKey(player.getUniqueId()) ? joinTimes.remove(player.getUniqueId()) : 0;
        // Integer division truncates, so a join 150,000 ms earlier gives 150000 / 60000 = 2
        // minutes.
        long sessionLengthMinutes = joinedAt <= 0 ? 0 : Math.max(0, (System.currentTimeMillis() - joinedAt) / 60000);
        loggingService.logPlayerEvent(player, "QUIT", "Player left the server after " + sessionLengthMinutes + " minute(s)", "");
        // Stops the polling task for a player who leaves before authenticating.
        Integer taskId = authWatchTasks.remove(player.getUniqueId());
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    /**
     * Polls once per 20 ticks (about one second at the normal 20 ticks per second), first after a
     * 20-tick delay. The task runs on the main thread, so it cannot fire before its id is stored
     * below.
     */
    private void watchForAuthentication(UUID uuid, String username, boolean wasRegisteredOnJoin) {
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            // A player who went offline ends the watch, so the task does not keep running after
            // they leave.
            if (player == null || !player.isOnline()) {
                cancelWatch(uuid);
                return;
            }

            // Not yet authenticated: does nothing and waits for the next tick.
            if (!authMeBridgeService.isAuthenticated(player)) {
                return;
            }

            String eventType = wasRegisteredOnJoin ? "AUTHME_LOGIN" : "AUTHME_REGISTER";
            loggingService.logPlayerEvent(player, eventType, "Detected successful AuthMe authentication", "");
            checkAndProcessPendingClaims(player);
            // The watch is cancelled once claims are queued, so a single successful login triggers
            // claim handling only once.
            cancelWatch(uuid);
        }, 20L, 20L);
        authWatchTasks.put(uuid, taskId);
    }

    /**
     * Returns quietly when no task is stored, for example when onQuit has already cancelled it.
     */
    private void cancelWatch(UUID uuid) {
        Integer taskId = authWatchTasks.remove(uuid);
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    /**
     * The repository read runs asynchronously, then runTask returns to the main thread for
     * inventory and world changes.
     */
    private void checkAndProcessPendingClaims(Player player) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            java.util.List<com.cydatix.database.repository.PendingClaimRepository.ClaimRecord> claims = pendingClaimRepository.retrieveClaims(player.getUniqueId());
            // With no claims, no main-thread task is scheduled.
            if (claims.isEmpty()) return;

            Bukkit.getScheduler().runTask(plugin, () -> {
                // The player may have quit between the read and this task; the claims are then
                // left in the repository.
                if (!player.isOnline()) return;

                for (com.cydatix.database.repository.PendingClaimRepository.ClaimRecord claim : claims) {
                    // Overflow claims take the form DROP:MATERIAL:AMOUNT. For example,
                    // "DROP:DIAMOND:3" splits into 3 parts and drops a stack of 3 diamonds.
                    boolean isOverflowItem = claim.itemType().startsWith("DROP:");
                    if (isOverflowItem) {
                        String[] parts = claim.itemType().split(":");
                        // Any other number of parts grants nothing, but the claim still reaches
                        // the delete step below.
                        if (parts.length == 3) {
                            try {
                                org.bukkit.Material mat = org.bukkit.Material.valueOf(parts[1]);
                                int amount = Integer.parseInt(parts[2]);
                                player.getWorld().dropItemNaturally(player.getLocation(), new org.bukkit.inventory.ItemStack(mat, amount));
                                player.sendMessage(ChatColor.GOLD + "🎒 Traded item " + mat.name() + " x" + amount + " was dropped at your feet because your inventory was full!");
                            } catch (Exception ignored) {}
                        }
                    } else {
                        // Try the claim as a plain Bukkit material first
                        org.bukkit.Material mat = null;
                        try {
                            // An unknown name makes valueOf throw, so mat stays null and the claim
                            // goes to the armor-set path.
                            mat = org.bukkit.Material.valueOf(claim.itemType());
                        } catch (Exception ignored) {}

                        if (mat != null) {
                            try {
                                // Each plain-material claim grants exactly one item.
                                org.bukkit.inventory.ItemStack itemStack = new org.bukkit.inventory.ItemStack(mat, 1);
                                // addItem returns whatever did not fit, keyed by argument index;
                                // those stacks are dropped at the player's location.
                                java.util.Map<Integer, org.bukkit.inventory.ItemStack> overflow = player.getInventory().addItem(itemStack);
                                if (!overflow.isEmpty()) {
                                    for (org.bukkit.inventory.ItemStack extra : overflow.values()) {
                                        player.getWorld().dropItemNaturally(player.getLocation(), extra);
                                    }
                                    player.sendMessage(ChatColor.GOLD + "🎒 Your inventory was full, so " + mat.name() + " was dropped at your feet!");
                                } else {
                                    player.sendMessage(ChatColor.GREEN + "🛒 You have claimed your offline purchase: " + mat.name() + "!");
                                }
                            } catch (Exception failEx) {
                            }
                        } else {
                            // Not a material, so treat it as an armor set identifier
                            var economyService = ((com.cydatix.CydaTixPlugin) plugin).discordBotService().economyGameService();
                            // The economy service comes from the plugin cast to CydaTixPlugin;
                            // continue skips the delete, which is what leaves the claim stored.
                            if (economyService == null) {
                                // Nothing can be given now, so the claim is kept for a later join.
                                continue;
                            }
                            // The raw claim string is passed as the armor-set identifier.
                            economyService.giveArmorSet(player, claim.itemType());
                        }
                    }

                    // Each claim handled is deleted, whatever the outcome.
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> pendingClaimRepository.deleteClaim(claim.id()));
                }
            });
        });
    }
}
