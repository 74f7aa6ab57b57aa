/*
 * Gives typed read access, with defaults, to the plugin's YAML configuration, grouped by section:
 * bot, chat, economy, logs, database, security, auth, staff, moderation and features. Every
 * accessor calls plugin.getConfig() at the moment it is called instead of caching a value, so
 * after the plugin reloads its config the next call sees the new value without rebuilding this
 * object. Each scalar accessor passes its own default, so a missing key yields that default rather
 * than null or zero. DatabaseManager reads the database accessors here when it builds its
 * connection pool.
 */
package com.cydatix.config;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public final class CydaTixConfig {
    /**
     * Held only to reach getConfig() and getDataFolder(); no setting is copied out of it at
     * construction.
     */
    private final JavaPlugin plugin;

    public CydaTixConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean botEnabled() {
        return plugin.getConfig().getBoolean("bot.enabled", true);
    }

    public String botToken() {
        // An absent key yields an empty string rather than null, so callers always get a non-null
        // String.
        return plugin.getConfig().getString("bot.token", "");
    }

    public String botPrefix() {
        return plugin.getConfig().getString("bot.prefix", "!");
    }

    public boolean slashCommandsEnabled() {
        return plugin.getConfig().getBoolean("bot.slash-commands", true);
    }

    public String linkedRoleId() {
        return plugin.getConfig().getString("bot.linked-role-id", "");
    }

    public String configuredChatChannelId() {
        return plugin.getConfig().getString("chat.channel-id", "");
    }

    public boolean mentionFilterEnabled() {
        return plugin.getConfig().getBoolean("chat.mention-filter", true);
    }

    public boolean allowAttachments() {
        return plugin.getConfig().getBoolean("chat.allow-attachments", true);
    }

    public String minecraftChatFormat() {
        return plugin.getConfig().getString("chat.minecraft-format", "&8[Discord]&r {user}: {message}");
    }

    public String discordChatFormat() {
        return plugin.getConfig().getString("chat.discord-format", "**[{server}]** {user}: {message}");
    }

    public boolean webhookStyleFormatting() {
        return plugin.getConfig().getBoolean("chat.webhook-style-formatting", false);
    }

    public double maxBet() {
        return plugin.getConfig().getDouble("economy.max-bet", 25000D);
    }

    public double dailyReward() {
        return plugin.getConfig().getDouble("economy.daily-reward", 1000D);
    }

    public boolean gamblingEnabled() {
        return plugin.getConfig().getBoolean("economy.enable-gambling", true);
    }

    public double lotteryMultiplier() {
        return plugin.getConfig().getDouble("economy.lottery-multiplier", 4.0D);
    }

    public double coinflipMultiplier() {
        // The default is 1.95, not 2.0; the value is returned as read, with no range check here.
        return plugin.getConfig().getDouble("economy.coinflip-multiplier", 1.95D);
    }

    public double slotsJackpotMultiplier() {
        return plugin.getConfig().getDouble("economy.slots-jackpot-multiplier", 6.0D);
    }

    public boolean logsEnabled() {
        return plugin.getConfig().getBoolean("logs.enabled", true);
    }

    public boolean sendLogsToDiscord() {
        return plugin.getConfig().getBoolean("logs.send-to-discord", true);
    }

    public boolean sendIpInLogs() {
        return plugin.getConfig().getBoolean("logs.send-ip", false);
    }

    public String databaseType() {
        return plugin.getConfig().getString("database.type", "sqlite");
    }

    public File sqliteFile() {
        // Resolves the configured file name against the plugin data folder, so the default gives
        // cydatix.db inside that folder; DatabaseManager builds the SQLite JDBC URL from this
        // file's absolute path.
        return new File(plugin.getDataFolder(), plugin.getConfig().getString("database.sqlite-file", "cydatix.db"));
    }

    public ConfigurationSection mysql() {
        // Returns the whole database.mysql section, or null when it is absent; DatabaseManager
        // checks for null and falls back to a default for each field.
        return plugin.getConfig().getConfigurationSection("database.mysql");
    }

    public boolean useVerificationCode() {
        return plugin.getConfig().getBoolean("security.use-verification-code", true);
    }

    public int codeLength() {
        // Returned unchecked, so a zero or negative value in the config passes through unchanged.
        return plugin.getConfig().getInt("security.code-length", 5);
    }

    public int codeExpirySeconds() {
        // The default of 300 seconds is five minutes; the other security timings here also use
        // seconds, except sessionDurationMinutes.
        return plugin.getConfig().getInt("security.code-expiry-seconds", 300);
    }

    public int maxLoginAttempts() {
        return plugin.getConfig().getInt("security.max-login-attempts", 5);
    }

    public int loginCooldownSeconds() {
        return plugin.getConfig().getInt("security.login-cooldown-seconds", 10);
    }

    public int lockoutSeconds() {
        return plugin.getConfig().getInt("security.lockout-seconds", 300);
    }

    public int sessionDurationMinutes() {
        // Unlike the seconds-based values around it, this one is in minutes, so the default of 30
        // means 1800 seconds.
        return plugin.getConfig().getInt("security.session-duration-minutes", 30);
    }

    public int captchaExpirySeconds() {
        return plugin.getConfig().getInt("security.captcha-expiry-seconds", 300);
    }

    public boolean allowBedrock() {
        return plugin.getConfig().getBoolean("security.allow-bedrock", true);
    }

    public boolean allowJava() {
        return plugin.getConfig().getBoolean("security.allow-java", true);
    }

    public boolean authEnabled() {
        return plugin.getConfig().getBoolean("auth.enabled", true);
    }

    public boolean forceLoginOnJoin() {
        return plugin.getConfig().getBoolean("auth.force-login-on-join", true);
    }

    public boolean requireRegister() {
        return plugin.getConfig().getBoolean("auth.require-register", true);
    }

    public boolean importAuthMe() {
        return plugin.getConfig().getBoolean("auth.import-authme", false);
    }

    public boolean allowPasswordChange() {
        return plugin.getConfig().getBoolean("auth.allow-password-change", true);
    }

    public int minimumPasswordLength() {
        return plugin.getConfig().getInt("auth.minimum-password-length", 6);
    }

    public List<String> staffRoleIds() {
        List<String> value = plugin.getConfig().getStringList("staff.role-ids");
        // The null guard makes each staff role list accessor return a non-null list; the
        // Collections.emptyList() fallback is immutable, so adding to it throws
        // UnsupportedOperationException.
        return value == null ? Collections.emptyList() : value;
    }

    public List<String> ownerRoleIds() {
        List<String> value = plugin.getConfig().getStringList("staff.owner-role-ids");
        return value == null ? Collections.emptyList() : value;
    }

    public List<String> adminRoleIds() {
        List<String> value = plugin.getConfig().getStringList("staff.admin-role-ids");
        return value == null ? Collections.emptyList() : value;
    }

    public List<String> moderatorRoleIds() {
        List<String> value = plugin.getConfig().getStringList("staff.moderator-role-ids");
        return value == null ? Collections.emptyList() : value;
    }

    public String logChannelId() {
        // Channel and role ID accessors in this class use an empty string, not null, for a key
        // that is not set.
        return plugin.getConfig().getString("staff.log-channel-id", "");
    }

    public String verificationChannelId() {
        return plugin.getConfig().getString("staff.verification-channel-id", "");
    }

    public boolean syncPunishmentsToDiscord() {
        return plugin.getConfig().getBoolean("moderation.sync-to-discord", true);
    }

    public String maintenanceBypassPermission() {
        return plugin.getConfig().getString("features.maintenance-whitelist-bypass-permission", "cydatix.maintenance.bypass");
    }
}
