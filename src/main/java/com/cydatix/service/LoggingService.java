/*
 * Writes audit events to the audit repository. Each entry is enriched with the player's linked
 * Discord id and, when a live Player is available, IP, client brand and Bedrock status. After each
 * insert, a short line is relayed to the Discord bot. logPlayerEvent works from an online Player.
 * logNamedEvent works from a stored uuid and name, with fixed placeholder values. findRecent and
 * formatEntry read entries back and render them as one line of text each.
 */
package com.cydatix.service;

import com.cydatix.CydaTixPlugin;
import com.cydatix.config.CydaTixConfig;
import com.cydatix.database.repository.AuditLogRepository;
import com.cydatix.database.repository.LinkRepository;
import com.cydatix.model.AuditLogEntry;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LoggingService {

    /**
     * Timestamps are rendered to the second in the server's default time zone.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private final JavaPlugin plugin;
    private final CydaTixConfig config;
    private final AuditLogRepository auditLogRepository;
    private final LinkRepository linkRepository;
    private final FloodgateService floodgateService;

    public LoggingService(
        final JavaPlugin plugin,
        final CydaTixConfig config,
        final AuditLogRepository auditLogRepository,
        final LinkRepository linkRepository,
        final FloodgateService floodgateService
    ) {
        this.plugin = plugin;
        this.config = config;
        this.auditLogRepository = auditLogRepository;
        this.linkRepository = linkRepository;
        this.floodgateService = floodgateService;
    }

    public void logPlayerEvent(final Player player, final String eventType, final String details, final String staffName) {
        // With logging disabled, nothing is stored and nothing is relayed to Discord.
        if (!config.logsEnabled()) {
            return;
        }
        // An unlinked player is stored with an empty Discord id, which formatEntry later prints as
        // unlinked.
        final String discordId = linkRepository.findByUuid(player.getUniqueId()).map(link -> link.discordId()).orElse("");
        // The IP is empty when sendIpInLogs is off or the address is unknown, and a null staffName
        // is stored as empty text.
        auditLogRepository.insert(
            player.getUniqueId().toString(),
            player.getName(),
            discordId,
            eventType,
            details,
            config.sendIpInLogs() ? getIp(player) : "",
            clientBrand(player),
            floodgateService.isBedrockPlayer(player),
            System.currentTimeMillis(),
            staffName == null ? "" : staffName
        );
        // The relay runs only after the insert returns, so an exception from insert also skips the
        // relay.
        relayToDiscord(eventType, player.getName(), details);
    }

    public void logNamedEvent(
        final String uuid,
        final String username,
        final String eventType,
        final String details,
        final String staffName,
        final boolean bedrock
    ) {
        if (!config.logsEnabled()) {
            return;
        }
        // Only a non-blank uuid is looked up. UUID.fromString throws IllegalArgumentException on
        // text that is not a UUID, so callers pass either a valid UUID or a blank one.
        String discordId = "";
        if (uuid != null && !uuid.isBlank()) {
            discordId = linkRepository.findByUuid(UUID.fromString(uuid))
                .map(link -> link.discordId())
                .orElse("");
        }
        // Without a live Player there is no IP or client brand, so these are stored as empty text
        // and unknown, and the platform comes from the caller's bedrock flag.
        auditLogRepository.insert(
            uuid,
            username,
            discordId,
            eventType,
            details,
            "",
            "unknown",
            bedrock,
            System.currentTimeMillis(),
            staffName == null ? "" : staffName
        );
        relayToDiscord(eventType, username, details);
    }

    public List<AuditLogEntry> findRecent(final String usernameFilter, final String eventTypeFilter, final int limit) {
        return auditLogRepository.findRecent(usernameFilter, eventTypeFilter, limit);
    }

    /**
     * A blank Discord id prints as unlinked, a blank IP as hidden and a null username as unknown.
     * The client brand and details are printed as stored.
     */
    public String formatEntry(final AuditLogEntry entry) {
        final String discord = entry.discordId() == null || entry.discordId().isBlank() ? "unlinked" : entry.discordId();
        final String ip = entry.ip() == null || entry.ip().isBlank() ? "hidden" : entry.ip();
        return "[" + FORMATTER.format(Instant.ofEpochMilli(entry.createdAt())) + "] "
            + entry.eventType()
            + " user=" + Optional.ofNullable(entry.username()).orElse("unknown")
            + " discord=" + discord
            + " platform=" + (entry.bedrock() ? "Bedrock" : "Java")
            + " client=" + entry.clientBrand()
            + " ip=" + ip
            + " details=" + entry.details();
    }

    /**
     * The method is looked up by reflection, so a Player implementation without
     * getClientBrandName, or one returning null, yields unknown instead of an exception.
     */
    public String clientBrand(final Player player) {
        try {
            final Method method = player.getClass().getMethod("getClientBrandName");
            final Object value = method.invoke(player);
            return value == null ? "unknown" : value.toString();
        } catch (ReflectiveOperationException ignored) {
            return "unknown";
        }
    }

    /**
     * Returns empty text rather than null when the socket address or its resolved address is
     * missing.
     */
    private String getIp(final Player player) {
        final InetSocketAddress address = player.getAddress();
        if (address == null || address.getAddress() == null) {
            return "";
        }
        return address.getAddress().getHostAddress();
    }

    /**
     * Every event sends the same compact line, whatever the configured IP or brand values are.
     */
    private void relayToDiscord(final String eventType, final String username, final String details) {
        // The relay is skipped unless the plugin is a CydaTixPlugin whose bot service already
        // exists.
        if (plugin instanceof CydaTixPlugin cydaTixPlugin && cydaTixPlugin.discordBotService() != null) {
            cydaTixPlugin.discordBotService().sendAuditLine(eventType + " user=" + username + " details=" + details);
        }
    }
}
