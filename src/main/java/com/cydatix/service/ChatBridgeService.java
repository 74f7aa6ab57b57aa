/*
 * Relays chat between Minecraft and Discord. Outgoing player chat passes through sanitize and goes
 * to the DiscordBotService that is injected after construction. Incoming Discord messages are
 * formatted from config, colour-translated and broadcast on the main server thread. The target
 * channel ID comes from the settings repository, with the config value as fallback.
 */
package com.cydatix.service;

import com.cydatix.config.CydaTixConfig;
import com.cydatix.database.repository.SettingsRepository;
import com.cydatix.discord.DiscordBotService;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ChatBridgeService {

	private static final String CHAT_CHANNEL_KEY = "chat.channel-id";

	private final JavaPlugin plugin;
	private final CydaTixConfig config;
	private final SettingsRepository settingsRepository;
	/**
	 * Injected later via setDiscordBotService; until then forwardMinecraftChat drops every
	 * message.
	 */
	private DiscordBotService discordBotService;

	public ChatBridgeService(JavaPlugin plugin, CydaTixConfig config, SettingsRepository settingsRepository) {
		this.plugin = plugin;
		this.config = config;
		this.settingsRepository = settingsRepository;
	}

	public void setDiscordBotService(DiscordBotService discordBotService) {
		this.discordBotService = discordBotService;
	}

	/**
	 * A stored non-blank setting wins; a missing or blank one falls back to
	 * config.configuredChatChannelId().
	 */
	public String boundChannelId() {
		return settingsRepository.get(CHAT_CHANNEL_KEY).filter(value -> !value.isBlank()).orElse(config.configuredChatChannelId());
	}

	public void setBoundChannelId(String channelId) {
		settingsRepository.set(CHAT_CHANNEL_KEY, channelId);
	}

	public void forwardMinecraftChat(Player player, String message) {
		if (discordBotService == null || boundChannelId().isBlank()) {
			return;
		}

		String safeMessage = sanitize(message);
		discordBotService.sendBridgeMessage(player.getName(), safeMessage, false, 0);
	}

	/**
	 * The username and content are inserted before '&' codes are translated, so codes typed in
	 * Discord text are coloured too. Example: attachments=2 appends " [+2 attachment(s)]" to the
	 * content.
	 */
	public void forwardDiscordChat(String username, String content, int attachments) {
		String message = config.minecraftChatFormat()
				.replace("{user}", username)
				.replace("{message}", content + (attachments > 0 ? " [+" + attachments + " attachment(s)]" : ""));

		String translated = ChatColor.translateAlternateColorCodes('&', message);
		// runTask schedules the broadcast on the main server thread rather than running it on the
		// calling thread.
		Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcastMessage(translated));
	}

	public String sanitize(String message) {
		if (!config.mentionFilterEnabled()) {
			return message;
		}

		// Inserting a space turns "@everyone" and "@here" into plain text, so Discord does not
		// ping anyone.
		return message.replace("@everyone", "@ everyone").replace("@here", "@ here");
	}
}
