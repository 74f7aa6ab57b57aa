/*
 * Carries out staff punishments given a player name. Each action first resolves the name to an
 * OfflinePlayer through PlayerLookupUtils and falls back to the typed name when that player has no
 * name. It then records the punishment in PunishmentRepository, applies any server-side effect (a
 * name ban, a kick or a chat message) and writes an audit entry through LoggingService. A record
 * with expiresAt 0 has no expiry. Mute and jail status is read back through isActive, which also
 * retires records whose expiry has passed.
 */
package com.cydatix.service;

import com.cydatix.database.repository.LinkRepository;
import com.cydatix.database.repository.PunishmentRepository;
import com.cydatix.model.PunishmentRecord;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ModerationService {

    private final JavaPlugin plugin;
    private final PunishmentRepository punishmentRepository;
    private final LoggingService loggingService;
    private final LinkRepository linkRepository;

    public ModerationService(
        final JavaPlugin plugin,
        final PunishmentRepository punishmentRepository,
        final LoggingService loggingService,
        final LinkRepository linkRepository
    ) {
        this.plugin = plugin;
        this.punishmentRepository = punishmentRepository;
        this.loggingService = loggingService;
        this.linkRepository = linkRepository;
    }

    /**
     * A permanent ban is stored with expiresAt 0 and added to the name ban list with a null expiry
     * date. The record, the ban entry and the kick all use the resolved name, so they agree on its
     * spelling.
     */
    public String ban(final String username, final String reason, final String staffName) {
        final OfflinePlayer target = PlayerLookupUtils.getOfflinePlayerResilient(username);
        final String resolvedName = target.getName() != null ? target.getName() : username;
        punishmentRepository.add(target.getUniqueId(), resolvedName, "BAN", reason, staffName, "", System.currentTimeMillis(), 0L, "");
        Bukkit.getBanList(BanList.Type.NAME).addBan(resolvedName, reason, (Date) null, staffName);
        kickIfOnline(resolvedName, ChatColor.RED + "Banned: " + reason);
        loggingService.logNamedEvent(target.getUniqueId().toString(), resolvedName, "BAN", reason, staffName, false);
        return "Banned " + resolvedName + ".";
    }

    public String tempBan(final String username, final long durationMinutes, final String reason, final String staffName) {
        final OfflinePlayer target = PlayerLookupUtils.getOfflinePlayerResilient(username);
        final String resolvedName = target.getName() != null ? target.getName() : username;
        // Minutes are converted to milliseconds, so 30 minutes adds 1800000 ms to now. That same
        // instant is stored in the record, set as the ban list expiry and appended to the logged
        // details.
        final long expiresAt = System.currentTimeMillis() + durationMinutes * 60_000L;
        punishmentRepository.add(target.getUniqueId(), resolvedName, "TEMPBAN", reason, staffName, "", System.currentTimeMillis(), expiresAt, "");
        Bukkit.getBanList(BanList.Type.NAME).addBan(resolvedName, reason, Date.from(Instant.ofEpochMilli(expiresAt)), staffName);
        kickIfOnline(resolvedName, ChatColor.RED + "Temp-banned: " + reason);
        loggingService.logNamedEvent(target.getUniqueId().toString(), resolvedName, "TEMPBAN", reason + " expires=" + expiresAt, staffName, false);
        return "Temp-banned " + resolvedName + forTime(durationMinutes) + ".";
    }

    private String forTime(final long durationMinutes) {
        return " for " + durationMinutes + " minute(s)";
    }

    /**
     * expiresAt is an absolute epoch-millisecond time chosen by the caller, and 0 makes the mute
     * permanent because isActive checks expiry only when the value is above 0. Nothing is done to
     * the player directly; the mute exists as the stored record that isMuted reads.
     */
    public String mute(final String username, final String reason, final String staffName, final long expiresAt) {
        final OfflinePlayer target = PlayerLookupUtils.getOfflinePlayerResilient(username);
        final String resolvedName = target.getName() != null ? target.getName() : username;
        punishmentRepository.add(target.getUniqueId(), resolvedName, "MUTE", reason, staffName, "", System.currentTimeMillis(), expiresAt, "");
        loggingService.logNamedEvent(target.getUniqueId().toString(), resolvedName, "MUTE", reason, staffName, false);
        return "Muted " + resolvedName + ".";
    }

    /**
     * Warnings are stored with expiresAt 0 and removed through clearWarnings. The online lookup
     * uses the resilient match, so a player whose name differs only by a leading prefix or by case
     * still receives the message.
     */
    public String warn(final String username, final String reason, final String staffName) {
        final OfflinePlayer target = PlayerLookupUtils.getOfflinePlayerResilient(username);
        final String resolvedName = target.getName() != null ? target.getName() : username;
        punishmentRepository.add(target.getUniqueId(), resolvedName, "WARN", reason, staffName, "", System.currentTimeMillis(), 0L, "");
        loggingService.logNamedEvent(target.getUniqueId().toString(), resolvedName, "WARN", reason, staffName, false);
        final Player online = PlayerLookupUtils.getPlayerResilient(resolvedName);
        if (online != null) {
            online.sendMessage(ChatColor.YELLOW + "Warning: " + reason);
        }
        return "Warned " + resolvedName + ".";
    }

    /**
     * A kick stores no punishment record. It is only logged, and the log entry is written whether
     * or not the player is online.
     */
    public String kick(final String username, final String reason, final String staffName) {
        final OfflinePlayer target = PlayerLookupUtils.getOfflinePlayerResilient(username);
        final String resolvedName = target.getName() != null ? target.getName() : username;
        loggingService.logNamedEvent(target.getUniqueId().toString(), resolvedName, "KICK", reason, staffName, false);
        kickIfOnline(resolvedName, ChatColor.RED + "Kicked: " + reason);
        return "Kicked " + resolvedName + ".";
    }

    /**
     * Jail is stored without expiry, and this method only messages the player. The stored record
     * is what isJailed reports.
     */
    public String jail(final String username, final String reason, final String staffName) {
        final OfflinePlayer target = PlayerLookupUtils.getOfflinePlayerResilient(username);
        final String resolvedName = target.getName() != null ? target.getName() : username;
        punishmentRepository.add(target.getUniqueId(), resolvedName, "JAIL", reason, staffName, "", System.currentTimeMillis(), 0L, "");
        final Player online = PlayerLookupUtils.getPlayerResilient(resolvedName);
        if (online != null) {
            online.sendMessage(ChatColor.RED + "You have been jailed by staff. Movement restrictions apply.");
        }
        loggingService.logNamedEvent(target.getUniqueId().toString(), resolvedName, "JAIL", reason, staffName, false);
        return "Jailed " + resolvedName + ".";
    }

    /**
     * Pardons the name on the ban list and deactivates both BAN and TEMPBAN records, since either
     * type may be the one in force.
     */
    public String unban(final String username, final String staffName) {
        final OfflinePlayer target = PlayerLookupUtils.getOfflinePlayerResilient(username);
        final String resolvedName = target.getName() != null ? target.getName() : username;
        Bukkit.getBanList(BanList.Type.NAME).pardon(resolvedName);
        punishmentRepository.deactivate(target.getUniqueId(), "BAN");
        punishmentRepository.deactivate(target.getUniqueId(), "TEMPBAN");
        loggingService.logNamedEvent(target.getUniqueId().toString(), resolvedName, "UNBAN", "Ban removed", staffName, false);
        return "Unbanned " + resolvedName + ".";
    }

    public String unmute(final String username, final String staffName) {
        final OfflinePlayer target = PlayerLookupUtils.getOfflinePlayerResilient(username);
        final String resolvedName = target.getName() != null ? target.getName() : username;
        punishmentRepository.deactivate(target.getUniqueId(), "MUTE");
        loggingService.logNamedEvent(target.getUniqueId().toString(), resolvedName, "UNMUTE", "Mute removed", staffName, false);
        return "Unmuted " + resolvedName + ".";
    }

    public String clearWarnings(final String username, final String staffName) {
        final OfflinePlayer target = PlayerLookupUtils.getOfflinePlayerResilient(username);
        final String resolvedName = target.getName() != null ? target.getName() : username;
        punishmentRepository.clearWarnings(target.getUniqueId());
        loggingService.logNamedEvent(target.getUniqueId().toString(), resolvedName, "CLEAR_WARNINGS", "Warnings cleared", staffName, false);
        return "Warnings cleared for " + resolvedName + ".";
    }

    public boolean isMuted(final UUID uuid) {
        return isActive(uuid, "MUTE");
    }

    public boolean isJailed(final UUID uuid) {
        return isActive(uuid, "JAIL");
    }

    public List<PunishmentRecord> activePunishments(final UUID uuid) {
        return punishmentRepository.findAllActive(uuid);
    }

    /**
     * Expiry is checked lazily. A record with expiresAt above 0 that lies in the past is
     * deactivated here and reported as inactive. For example, expiresAt 1000 with now 2000
     * deactivates the record and returns false. A record with expiresAt 0 stays active for as long
     * as the repository returns it.
     */
    private boolean isActive(final UUID uuid, final String type) {
        final Optional<PunishmentRecord> active = punishmentRepository.findActive(uuid, type);
        if (active.isEmpty()) {
            return false;
        }
        final PunishmentRecord record = active.get();
        if (record.expiresAt() > 0L && record.expiresAt() < System.currentTimeMillis()) {
            punishmentRepository.deactivate(uuid, type);
            return false;
        }
        return true;
    }

    /**
     * Uses Bukkit's exact-name lookup rather than the resilient one used by warn and jail, so a
     * name that matches only after stripping a prefix is not kicked.
     */
    private void kickIfOnline(final String username, final String message) {
        final Player player = Bukkit.getPlayerExact(username);
        if (player != null) {
            player.kickPlayer(message);
        }
    }
}
