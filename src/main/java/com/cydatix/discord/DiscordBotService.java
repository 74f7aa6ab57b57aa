package com.cydatix.discord;

import com.cydatix.config.CydaTixConfig;
import com.cydatix.database.repository.LinkRepository;
import com.cydatix.database.repository.OfflineInventoryRepository;
import com.cydatix.database.repository.PendingClaimRepository;
import com.cydatix.database.repository.SettingsRepository;
import com.cydatix.database.repository.VerificationRepository;
import com.cydatix.service.AuthMeBridgeService;
import com.cydatix.service.ChatBridgeService;
import com.cydatix.service.EconomyGameService;
import com.cydatix.service.FloodgateService;
import com.cydatix.service.LinkingService;
import com.cydatix.service.LoggingService;
import com.cydatix.service.ModerationService;
import com.cydatix.service.SecurityService;
import com.cydatix.service.ShopService;
import com.cydatix.service.TradeService;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.requests.GatewayIntent;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Discord half of CydaTix, on JDA. It is built even when the bot is disabled, so every caller
 * holds a live reference; until start has logged in, nothing is sent to Discord.
 */
public final class DiscordBotService {

    private final JavaPlugin plugin;
    private final CydaTixConfig config;
    private final SettingsRepository settingsRepository;
    private final LinkRepository linkRepository;
    private final VerificationRepository verificationRepository;
    private final LoggingService loggingService;
    private final AuthMeBridgeService authMeBridgeService;
    private final LinkingService linkingService;
    private final ModerationService moderationService;
    private final EconomyGameService economyGameService;
    private final ChatBridgeService chatBridgeService;
    private final SecurityService securityService;
    private final FloodgateService floodgateService;
    private final PendingClaimRepository pendingClaimRepository;
    private final ShopService shopService;
    private final TradeService tradeService;
    private final OfflineInventoryRepository offlineInventoryRepository;
    private volatile JDA jda;

    public DiscordBotService(
        JavaPlugin plugin,
        CydaTixConfig config,
        SettingsRepository settingsRepository,
        LinkRepository linkRepository,
        VerificationRepository verificationRepository,
        LoggingService loggingService,
        AuthMeBridgeService authMeBridgeService,
        LinkingService linkingService,
        ModerationService moderationService,
        EconomyGameService economyGameService,
        ChatBridgeService chatBridgeService,
        SecurityService securityService,
        FloodgateService floodgateService,
        PendingClaimRepository pendingClaimRepository,
        ShopService shopService,
        TradeService tradeService,
        OfflineInventoryRepository offlineInventoryRepository
    ) {
        this.plugin = plugin;
        this.config = config;
        this.settingsRepository = settingsRepository;
        this.linkRepository = linkRepository;
        this.verificationRepository = verificationRepository;
        this.loggingService = loggingService;
        this.authMeBridgeService = authMeBridgeService;
        this.linkingService = linkingService;
        this.moderationService = moderationService;
        this.economyGameService = economyGameService;
        this.chatBridgeService = chatBridgeService;
        this.securityService = securityService;
        this.floodgateService = floodgateService;
        this.pendingClaimRepository = pendingClaimRepository;
        this.shopService = shopService;
        this.tradeService = tradeService;
        this.offlineInventoryRepository = offlineInventoryRepository;
    }

    /**
     * Logs in on a thread of its own, since JDA's login waits on Discord. A blank token or a
     * failed login is logged and the plug-in runs on without the bot.
     */
    public void start() {
        String token = config.botToken();
        if (token == null || token.isBlank()) {
            plugin.getLogger().warning("Discord bot not started: bot.token is blank in config.yml.");
            return;
        }
        Thread login = new Thread(() -> {
            try {
                jda = JDABuilder.createDefault(token)
                    .enableIntents(GatewayIntent.MESSAGE_CONTENT)
                    .build();
                plugin.getLogger().info("Discord bot logged in.");
            } catch (RuntimeException exception) {
                plugin.getLogger().severe("Discord bot login failed: " + exception.getMessage());
            }
        }, "CydaTix-Discord-Login");
        login.setDaemon(true);
        login.start();
    }

    public void shutdown() {
        JDA current = jda;
        jda = null;
        if (current != null) {
            current.shutdown();
        }
    }

    public EconomyGameService economyGameService() {
        return economyGameService;
    }

    /**
     * Sends one audit line to staff.log-channel-id when logs.send-to-discord is on.
     */
    public void sendAuditLine(String line) {
        if (config.sendLogsToDiscord()) {
            send(config.logChannelId(), line);
        }
    }

    /**
     * Sends chat to the bound channel. A raw message goes as it is; any other is put in
     * chat.discord-format, with the attachment count added as in Minecraft.
     */
    public void sendBridgeMessage(String username, String message, boolean raw, int attachments) {
        String content = message + (attachments > 0 ? " [+" + attachments + " attachment(s)]" : "");
        send(chatBridgeService.boundChannelId(), raw ? content : config.discordChatFormat()
            .replace("{server}", plugin.getServer().getName())
            .replace("{user}", username)
            .replace("{message}", content));
    }

    private void send(String channelId, String text) {
        JDA current = jda;
        if (current == null || channelId == null || channelId.isBlank()) {
            return;
        }
        TextChannel channel = current.getTextChannelById(channelId);
        if (channel != null) {
            channel.sendMessage(text).queue();
        }
    }
}
