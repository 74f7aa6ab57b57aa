/*
 * Starts the plugin when the server enables it. It loads the config and starts the database, then
 * builds every repository on that one DatabaseManager. Next it creates the services in dependency
 * order, registers the command executors and event listeners, and starts the Discord bot only when
 * the config allows it. The bot and ChatBridgeService need each other, so the bot reference is
 * injected after both exist. On disable the bot is stopped before the database. The accessors give
 * other code that holds the plugin the shared config, bot and offline-inventory repository.
 */
package com.cydatix;

import com.cydatix.command.AuthCommand;
import com.cydatix.command.EconomyCommand;
import com.cydatix.command.ManagementCommand;
import com.cydatix.command.ModerationCommand;
import com.cydatix.command.TradeCommand;
import com.cydatix.config.CydaTixConfig;
import com.cydatix.database.DatabaseManager;
import com.cydatix.database.repository.AuditLogRepository;
import com.cydatix.database.repository.EconomyRepository;
import com.cydatix.database.repository.LinkRepository;
import com.cydatix.database.repository.OfflineInventoryRepository;
import com.cydatix.database.repository.PendingClaimRepository;
import com.cydatix.database.repository.PlayerMetaRepository;
import com.cydatix.database.repository.PunishmentRepository;
import com.cydatix.database.repository.SettingsRepository;
import com.cydatix.database.repository.VerificationRepository;
import com.cydatix.discord.DiscordBotService;
import com.cydatix.listener.PlayerChatListener;
import com.cydatix.listener.PlayerConnectionListener;
import com.cydatix.listener.TradeGUIManager;
import com.cydatix.service.AuthMeBridgeService;
import com.cydatix.service.ChatBridgeService;
import com.cydatix.service.EconomyGameService;
import com.cydatix.service.FloodgateService;
import com.cydatix.service.LinkingService;
import com.cydatix.service.LoggingService;
import com.cydatix.service.ModerationService;
import com.cydatix.service.PasswordService;
import com.cydatix.service.RateLimitService;
import com.cydatix.service.SecurityService;
import com.cydatix.service.ShopService;
import com.cydatix.service.TradeService;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public final class CydaTixPlugin extends JavaPlugin {

    /**
     * Every field below is assigned once, inside onEnable. Until then, or if onEnable throws
     * partway, the later fields stay null, which is why onDisable null-checks and why the
     * accessors can return null.
     */
    private CydaTixConfig appConfig;
    private DatabaseManager databaseManager;
    private SettingsRepository settingsRepository;
    private LinkRepository linkRepository;
    private VerificationRepository verificationRepository;
    private AuditLogRepository auditLogRepository;
    private PunishmentRepository punishmentRepository;
    private EconomyRepository economyRepository;
    private PlayerMetaRepository playerMetaRepository;
    private PendingClaimRepository pendingClaimRepository;
    private OfflineInventoryRepository offlineInventoryRepository;
    private PasswordService passwordService;
    private RateLimitService rateLimitService;
    private SecurityService securityService;
    private FloodgateService floodgateService;
    private AuthMeBridgeService authMeBridgeService;
    private LinkingService linkingService;
    private LoggingService loggingService;
    private EconomyGameService economyGameService;
    private ModerationService moderationService;
    private ChatBridgeService chatBridgeService;
    private ShopService shopService;
    private TradeService tradeService;
    private DiscordBotService discordBotService;
    private TradeGUIManager tradeGUIManager;

    @Override
    public void onEnable() {
        getLogger().info(" ");
        getLogger().info("  ____                  _      ");
        getLogger().info(" / ___| _   _ _ __  _  __  __ ");
        getLogger().info(" \\___ \\| | | | '_ \\| | \\ \\/ / ");
        getLogger().info("  ___) | |_| | | | | |  >  <  ");
        getLogger().info(" |____/ \\__, |_| |_|_|/_/\\_\\ ");
        getLogger().info("        |___/                ");
        getLogger().info(" ");
        // Writes the bundled config.yml only when none exists yet, so CydaTixConfig below always
        // has a file to read on first start.
        saveDefaultConfig();
        appConfig = new CydaTixConfig(this);
        // The database manager is built and started before any repository exists, so every
        // repository below is handed a manager that has already run start().
        databaseManager = new DatabaseManager(this, appConfig);
        databaseManager.start();

        settingsRepository = new SettingsRepository(databaseManager);
        linkRepository = new LinkRepository(databaseManager);
        verificationRepository = new VerificationRepository(databaseManager);
        auditLogRepository = new AuditLogRepository(databaseManager);
        punishmentRepository = new PunishmentRepository(databaseManager);
        economyRepository = new EconomyRepository(databaseManager);
        playerMetaRepository = new PlayerMetaRepository(databaseManager);
        pendingClaimRepository = new PendingClaimRepository(databaseManager);
        offlineInventoryRepository = new OfflineInventoryRepository(databaseManager);

        // Services are created in dependency order: each constructor only receives objects built
        // on earlier lines, e.g. SecurityService needs PasswordService and RateLimitService, and
        // LinkingService in turn needs SecurityService.
        passwordService = new PasswordService();
        rateLimitService = new RateLimitService();
        securityService = new SecurityService(appConfig, passwordService, rateLimitService);
        floodgateService = new FloodgateService(this);
        authMeBridgeService = new AuthMeBridgeService(this);
        linkingService = new LinkingService(appConfig, verificationRepository, securityService);
        loggingService = new LoggingService(this, appConfig, auditLogRepository, linkRepository, floodgateService);
        economyGameService = new EconomyGameService(this, appConfig, playerMetaRepository, economyRepository, loggingService, linkRepository);
        moderationService = new ModerationService(this, punishmentRepository, loggingService, linkRepository);
        chatBridgeService = new ChatBridgeService(this, appConfig, settingsRepository);
        shopService = new ShopService(economyGameService, pendingClaimRepository, offlineInventoryRepository);
        tradeService = new TradeService(offlineInventoryRepository, pendingClaimRepository);
        // This single TradeGUIManager instance is later given both to TradeCommand and to the
        // plugin manager as a listener, so the command and the inventory event handlers work on
        // the same object.
        tradeGUIManager = new TradeGUIManager(this, tradeService);
        discordBotService = new DiscordBotService(
            this,
            appConfig,
            settingsRepository,
            linkRepository,
            verificationRepository,
            loggingService,
            authMeBridgeService,
            linkingService,
            moderationService,
            economyGameService,
            chatBridgeService,
            securityService,
            floodgateService,
            pendingClaimRepository,
            shopService,
            tradeService,
            offlineInventoryRepository
        );
        // The bot's constructor already takes chatBridgeService, so the bot cannot be passed into
        // ChatBridgeService's constructor. This setter closes that cycle after both objects exist.
        chatBridgeService.setDiscordBotService(discordBotService);

        // Commands and listeners are registered even when the bot is disabled, so TradeCommand
        // always receives a constructed DiscordBotService that may never have been started.
        registerCommands();
        registerListeners();

        // With the bot disabled, the service object still exists and onDisable still calls
        // shutdown() on it.
        if (appConfig.botEnabled()) {
            discordBotService.start();
        } else {
            getLogger().info("Discord bot disabled in config.");
        }
    }

    @Override
    public void onDisable() {
        // The bot is shut down before the database, the reverse of startup order, so the bot stops
        // while the database it was wired to is still open.
        if (discordBotService != null) {
            discordBotService.shutdown();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
    }

    /**
     * Each command class acts as both executor and tab completer for all of its names. Every name
     * listed here must be declared in plugin.yml, otherwise registerCommand throws and onEnable
     * aborts.
     */
    private void registerCommands() {
        AuthCommand authCommand = new AuthCommand(this, authMeBridgeService, linkingService, linkRepository, loggingService, floodgateService);
        registerCommand(authCommand, authCommand, "link", "linkdc", "unlink", "profile");

        EconomyCommand economyCommand = new EconomyCommand(economyGameService);
        registerCommand(economyCommand, economyCommand, "bal", "coinflip", "blackjack", "lottery", "slots", "daily");

        TradeCommand tradeCommand = new TradeCommand(linkRepository, tradeService, discordBotService, tradeGUIManager);
        registerCommand(tradeCommand, tradeCommand, "trade");

        ModerationCommand moderationCommand = new ModerationCommand(this, moderationService, authMeBridgeService);
        registerCommand(moderationCommand, moderationCommand, "ban", "tempban", "mute", "unmute", "warn", "kick", "jail", "unban", "forcelogout", "clearwarnings");

        ManagementCommand managementCommand = new ManagementCommand(this, chatBridgeService, loggingService);
        registerCommand(managementCommand, managementCommand, "maintenance", "logmc", "serverstatus", "players");
    }

    /**
     * For each name, getCommand is looked up once per setter and the same pair of handlers is
     * attached. A name missing from plugin.yml makes getCommand return null, and requireNonNull
     * then throws, e.g. "Missing command registration for trade".
     */
    private void registerCommand(CommandExecutor executor, TabCompleter completer, String... names) {
        Arrays.stream(names).forEach(name -> {
            Objects.requireNonNull(getCommand(name), "Missing command registration for " + name).setExecutor(executor);
            Objects.requireNonNull(getCommand(name), "Missing command registration for " + name).setTabCompleter(completer);
        });
    }

    /**
     * Three listeners are registered against this plugin: connection handling, chat handling, and
     * the shared tradeGUIManager.
     */
    private void registerListeners() {
        getServer().getPluginManager().registerEvents(
            new PlayerConnectionListener(this, authMeBridgeService, loggingService, moderationService, pendingClaimRepository, offlineInventoryRepository),
            this
        );
        getServer().getPluginManager().registerEvents(new PlayerChatListener(authMeBridgeService, moderationService, chatBridgeService), this);
        getServer().getPluginManager().registerEvents(tradeGUIManager, this);
    }

    /**
     * This and the two accessors below return the fields set in onEnable. They are null if called
     * before it.
     */
    public CydaTixConfig appConfig() {
        return appConfig;
    }

    public DiscordBotService discordBotService() {
        return discordBotService;
    }

    public OfflineInventoryRepository offlineInventoryRepository() {
        return offlineInventoryRepository;
    }
}
