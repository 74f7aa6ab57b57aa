/*
 * Bridges the Minecraft server and Discord: start logs the bot in, the inner Listener turns each
 * message or slash command into a handleMessage call on the server's main thread, and send pushes
 * chat bridge and audit lines out. handleMessage parses a prefix command and routes it to linking
 * (a captcha plus an AuthMe password or one-time code), unlinking, chat binding, punishment
 * lookup, or shop and trade actions for linked players, each answered with a reply string. The jda
 * handle is shared across threads and is copied into a local before each use, since shutdown can
 * clear it at any time. Linking is a two-step exchange carried by pendingLinks, while trade state
 * lives in TradeService sessions looked up by Discord user id.
 */
package com.cydatix.discord;

import com.cydatix.config.CydaTixConfig;
import com.cydatix.database.repository.LinkRepository;
import com.cydatix.database.repository.OfflineInventoryRepository;
import com.cydatix.database.repository.PendingClaimRepository;
import com.cydatix.database.repository.SettingsRepository;
import com.cydatix.database.repository.VerificationRepository;
import com.cydatix.model.PunishmentRecord;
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

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.UserSnowflake;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.requests.GatewayIntent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Discord half of CydaTix, on JDA. It is built even when the bot is disabled, so every caller
 * holds a live reference; until start has logged in, nothing is sent to Discord.
 */
public final class DiscordBotService {

    /**
     * The bot's commands, each run with bot.prefix in a message or as a slash command whose one
     * option, args, holds the rest of the line.
     */
    private static final List<String> COMMANDS = List.of("link", "verify", "unlink", "bindchat", "shop", "buy", "sell", "trade", "punishments");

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
    /**
     * Discord user id to the player a pending `link <name>` names, so the answer that follows
     * knows which account it finishes. Kept in memory only, like the rate limits.
     */
    private final Map<String, OfflinePlayer> pendingLinks = new ConcurrentHashMap<>();
    /**
     * Null until the login thread finishes building the client, and again after shutdown; volatile
     * so the value set on the login thread is seen on the main thread.
     */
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
        // Checked here on the calling thread, so a blank token returns before any thread is
        // created.
        String token = config.botToken();
        if (token == null || token.isBlank()) {
            plugin.getLogger().warning("Discord bot not started: bot.token is blank in config.yml.");
            return;
        }
        Thread login = new Thread(() -> {
            try {
                // The assignment only happens once build returns, so send and changeLinkedRole see
                // null until then and quietly do nothing.
                jda = JDABuilder.createDefault(token)
                    .enableIntents(GatewayIntent.MESSAGE_CONTENT)
                    .addEventListeners(new Listener())
                    .build();
                plugin.getLogger().info("Discord bot logged in.");
            } catch (RuntimeException exception) {
                plugin.getLogger().severe("Discord bot login failed: " + exception.getMessage());
            }
        }, "CydaTix-Discord-Login");
        // A daemon thread does not keep the JVM alive if the server stops while login is still
        // under way.
        login.setDaemon(true);
        login.start();
    }

    public void shutdown() {
        // Clearing the field before shutting down stops other threads from picking up a client
        // that is closing; a second call finds null and does nothing.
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
        // With 2 attachments, "hi" becomes "hi [+2 attachment(s)]"; with 0, the message is used as
        // it is.
        String content = message + (attachments > 0 ? " [+" + attachments + " attachment(s)]" : "");
        // When the bound channel id is blank, send returns at once, so nothing leaves before a
        // channel has been bound.
        send(chatBridgeService.boundChannelId(), raw ? content : config.discordChatFormat()
            .replace("{server}", plugin.getServer().getName())
            .replace("{user}", username)
            .replace("{message}", content));
    }

    /**
     * The bot's one message entry, called on the server's main thread with a Discord message as
     * plain values. Runs a bot.prefix command, or relays a message posted in the bound chat channel
     * to Minecraft. Returns the bot's reply, or null for none.
     */
    public String handleMessage(String userId, String userName, String channelId, List<String> roleIds, String text, int attachments) {
        String prefix = config.botPrefix();
        // Non-command text is relayed only when a channel is bound and the message came from
        // exactly that channel; all other text gets no reply.
        if (!text.startsWith(prefix)) {
            String bound = chatBridgeService.boundChannelId();
            if (!bound.isBlank() && bound.equals(channelId)) {
                chatBridgeService.forwardDiscordChat(userName, text, config.allowAttachments() ? attachments : 0);
            }
            return null;
        }
        // With prefix "!", the text "!link Steve" splits into ["link", "Steve"], so args is
        // ["Steve"] and startLink runs; "!link 7 abc" has two args and goes to finishLink with
        // answer "7" and secret "abc". Text that is only the prefix gives words[0] = "", which
        // falls to default and returns null.
        String[] words = text.substring(prefix.length()).trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        return switch (words[0].toLowerCase()) {
            // Which step runs depends only on the argument count, so a user who is mid-link but
            // sends a single argument starts a new link and replaces the pending one.
            case "link", "verify" -> args.length >= 2 ? finishLink(userId, userName, args[0], args[1]) : startLink(userId, args);
            case "unlink" -> unlink(userId, userName);
            case "bindchat" -> {
                if (!isStaff(roleIds)) {
                    yield "❌ Only staff can bind the chat bridge.";
                }
                // Anyone with a staff role can re-bind, which moves the bridge to the current
                // channel and replaces any earlier binding.
                chatBridgeService.setBoundChannelId(channelId);
                yield "✅ This channel is now bridged with Minecraft chat.";
            }
            case "punishments" -> isStaff(roleIds) ? punishments(args) : "❌ Only staff can look up punishments.";
            // The link lookup is by Discord id, so only linked users reach playerCommand, and they
            // always act as their linked UUID.
            case "shop", "buy", "sell", "trade" -> linkRepository.findByDiscordId(userId)
                .map(link -> playerCommand(words[0].toLowerCase(), userId, link.uuid(), args))
                .orElse("❌ Link your Minecraft account first with " + prefix + "link <minecraft-name>.");
            default -> null;
        };
    }

    private String punishments(String[] args) {
        if (args.length == 0) {
            return "Usage: " + config.botPrefix() + "punishments <player>";
        }
        // The name is resolved through the AuthMe bridge rather than a link, so any player can be
        // looked up whether or not they ever linked.
        OfflinePlayer target = authMeBridgeService.offlinePlayer(args[0]);
        List<PunishmentRecord> records = moderationService.activePunishments(target.getUniqueId());
        if (records.isEmpty()) {
            return "No active punishments for **" + args[0] + "**.";
        }
        StringBuilder builder = new StringBuilder("⚖️ **Active punishments of " + args[0] + ":**");
        for (PunishmentRecord record : records) {
            builder.append("\n").append(record.type()).append(": ").append(record.reason()).append(" (by ").append(record.staffName())
                .append(record.expiresAt() > 0 ? ", until <t:" + record.expiresAt() / 1000L + ">" : "").append(")");
        }
        return builder.toString();
    }

    /**
     * The shop and trade commands of a linked player.
     */
    private String playerCommand(String command, String userId, UUID uuid, String[] args) {
        String prefix = config.botPrefix();
        switch (command) {
            case "shop" -> {
                StringBuilder builder = new StringBuilder("🛒 **CydaTix Shop**");
                // distinct removes the same item value appearing under more than one map key, and
                // sorting by name keeps the listing stable; %,.0f prints 1500.0 as "1,500".
                shopService.items().values().stream().distinct().sorted(Comparator.comparing(ShopService.ShopItem::name))
                    .forEach(item -> builder.append(String.format("\n`%s`: buy %,.0f, sell %,.0f", item.name(), item.buyPrice(), item.sellPrice())));
                return builder.append("\n").append(prefix).append("buy <item> [quantity], ").append(prefix).append("sell <item> <amount|all>").toString();
            }
            case "buy" -> {
                if (args.length == 0) {
                    return "Usage: " + prefix + "buy <item> [quantity]";
                }
                try {
                    // An omitted quantity means 1; a non-numeric one is caught below, while range
                    // checks are left to ShopService.buyItem.
                    return shopService.buyItem(uuid, args[0], args.length > 1 ? Integer.parseInt(args[1]) : 1);
                } catch (NumberFormatException exception) {
                    return "❌ Quantity must be a positive integer.";
                }
            }
            case "sell" -> {
                // The amount is passed through as text so ShopService can interpret "all" as well
                // as a number.
                return args.length < 2 ? "Usage: " + prefix + "sell <item> <amount|all>" : shopService.sellItem(uuid, args[0], args[1]);
            }
            default -> {
                // The trade command means two things: with no session it opens one with the named
                // partner, and with a session its first argument is the action.
                TradeService.TradeSession session = tradeService.getSessionForUser(userId);
                return session == null ? openTrade(userId, uuid, args) : tradeAction(session, userId, args);
            }
        }
    }

    private String openTrade(String userId, UUID uuid, String[] args) {
        if (args.length == 0) {
            return "Usage: " + config.botPrefix() + "trade <@user>";
        }
        // Strips mention markup, so "<@!123>" and "<@123>" both become "123".
        String partnerId = args[0].replaceAll("[<@!>]", "");
        if (partnerId.equals(userId)) {
            return "❌ You cannot trade with yourself.";
        }
        var partnerLink = linkRepository.findByDiscordId(partnerId);
        if (partnerLink.isEmpty()) {
            return "❌ That user has not linked a Minecraft account.";
        }
        if (tradeService.getSessionForUser(partnerId) != null) {
            return "❌ That user is already in a trade.";
        }
        UUID partnerUuid = partnerLink.get().uuid();
        String mine = inventoryLayout(uuid);
        String theirs = inventoryLayout(partnerUuid);
        // Both layouts are built before the session exists, so a trade never opens for a player
        // who has neither a live nor a saved inventory.
        if (mine == null || theirs == null) {
            return "❌ Both players must be online or have a saved inventory (join the server once).";
        }
        // The session id comes from SecurityService's token generator; names are read from
        // Bukkit's offline player and may be null for a player the server has never seen.
        TradeService.TradeSession session = tradeService.createSession(securityService.generateSessionToken(), userId, uuid,
            Bukkit.getOfflinePlayer(uuid).getName(), partnerId, partnerUuid, Bukkit.getOfflinePlayer(partnerUuid).getName());
        return mine + "\n" + theirs + "\n" + tradeSummary(session);
    }

    /**
     * Lists the inventory live when the player is online, else from the saved copy; null when
     * neither exists.
     */
    private String inventoryLayout(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return tradeService.formatInventoryLayout(online);
        }
        OfflineInventoryRepository.OfflineInventory saved = offlineInventoryRepository.load(uuid);
        return saved == null ? null : tradeService.formatOfflineInventoryLayout(Bukkit.getOfflinePlayer(uuid).getName(), saved.inventoryData(),
            saved.enderchestData());
    }

    /**
     * The items that "trade add" may pick from, read from the same live-or-saved source that
     * inventoryLayout uses, as TradeItem values with type, slot, material and amount.
     */
    private List<TradeService.TradeItem> tradeableItems(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return tradeService.getNonEmptySlots(online);
        }
        OfflineInventoryRepository.OfflineInventory saved = offlineInventoryRepository.load(uuid);
        return tradeService.getNonEmptyOfflineSlots(saved.inventoryData(), saved.enderchestData());
    }

    /**
     * Any change to an offer clears both sides' accept and confirm. Both accept, then both
     * confirm, and the trade runs.
     */
    private String tradeAction(TradeService.TradeSession session, String userId, String[] args) {
        // The caller is known to be in this session, so anyone who is not side A is treated as
        // side B.
        boolean sideA = session.userAId().equals(userId);
        String action = args.length == 0 ? "" : args[0].toLowerCase();
        switch (action) {
            case "add" -> {
                if (args.length < 2) {
                    return "Usage: " + config.botPrefix() + "trade add <slot|E<slot>> [amount]";
                }
                // "E5" or "e5" selects ender chest slot 5 as type "ec"; a plain "5" selects
                // inventory slot 5 as type "inv".
                String type = args[1].toUpperCase().startsWith("E") ? "ec" : "inv";
                int slot;
                Integer requested;
                try {
                    slot = Integer.parseInt(args[1].replaceFirst("^[Ee]", ""));
                    requested = args.length > 2 ? Integer.parseInt(args[2]) : null;
                } catch (NumberFormatException exception) {
                    return "❌ Slot and amount must be numbers.";
                }
                TradeService.TradeItem held = tradeableItems(sideA ? session.uuidA() : session.uuidB()).stream()
                    .filter(item -> item.type().equals(type) && item.slot() == slot).findFirst().orElse(null);
                if (held == null) {
                    return "❌ That slot is empty.";
                }
                // No amount means the whole stack; with 12 held, "trade add 3 20" is refused,
                // "trade add 3 5" offers 5, and "trade add 3" offers 12.
                int amount = requested == null ? held.amount() : requested;
                if (amount <= 0 || amount > held.amount()) {
                    return "❌ Amount must be between 1 and " + held.amount() + ".";
                }
                List<TradeService.TradeItem> offer = sideA ? session.offerA() : session.offerB();
                // Adding a slot that is already offered replaces that entry instead of listing the
                // slot twice.
                offer.removeIf(item -> item.type().equals(type) && item.slot() == slot);
                // The break after this case falls through to the reset below, so changing an offer
                // always clears both accepts and confirms.
                offer.add(new TradeService.TradeItem(type, slot, held.material(), amount));
            }
            case "coins" -> {
                double coins;
                try {
                    coins = args.length < 2 ? -1 : Double.parseDouble(args[1]);
                } catch (NumberFormatException exception) {
                    coins = -1;
                }
                // Written as !(coins >= 0) so that NaN, which fails every comparison, is refused
                // along with negatives and unparsable text.
                if (!(coins >= 0)) {
                    return "❌ Coins must be a number of 0 or more.";
                }
                if (sideA) {
                    session.setCoinsA(coins);
                } else {
                    session.setCoinsB(coins);
                }
            }
            case "accept" -> {
                if (sideA) {
                    session.setAcceptedA(true);
                } else {
                    session.setAcceptedB(true);
                }
                return tradeSummary(session);
            }
            case "confirm" -> {
                // Confirming is refused until both sides have accepted; because any offer change
                // resets both flags, a confirm always refers to the offers that were accepted.
                if (!session.acceptedA() || !session.acceptedB()) {
                    return "❌ Both sides must accept before confirming.";
                }
                if (sideA) {
                    session.setConfirmedA(true);
                } else {
                    session.setConfirmedB(true);
                }
                if (!session.confirmedA() || !session.confirmedB()) {
                    return tradeSummary(session);
                }
                // Ending the session before running the trade means neither user can act on it
                // again, whatever executeTrade returns.
                tradeService.endSession(session.id());
                return tradeService.executeTrade(session, economyGameService);
            }
            case "cancel" -> {
                tradeService.endSession(session.id());
                return "❌ Trade cancelled.";
            }
            default -> {
                // Any unknown or empty action shows both inventories and the current state without
                // changing it.
                return inventoryLayout(session.uuidA()) + "\n" + inventoryLayout(session.uuidB()) + "\n" + tradeSummary(session);
            }
        }
        // Reached only from add and coins, as every other case returns; this reset is what forces
        // both players to accept again after any change.
        session.setAcceptedA(false);
        session.setAcceptedB(false);
        session.setConfirmedA(false);
        session.setConfirmedB(false);
        return tradeSummary(session);
    }

    private String tradeSummary(TradeService.TradeSession session) {
        String prefix = config.botPrefix();
        // One header line, one line per side, then a line listing the trade actions under the
        // configured prefix.
        return "🤝 **Trade " + session.nameA() + " ⇄ " + session.nameB() + "**\n"
            + offerLine(session.nameA(), session.offerA(), session.coinsA(), session.acceptedA(), session.confirmedA()) + "\n"
            + offerLine(session.nameB(), session.offerB(), session.coinsB(), session.acceptedB(), session.confirmedB()) + "\n"
            + prefix + "trade add <slot|E<slot>> [amount], " + prefix + "trade coins <amount>, " + prefix + "trade accept, "
            + prefix + "trade confirm, " + prefix + "trade cancel";
    }

    private static String offerLine(String name, List<TradeService.TradeItem> offer, double coins, boolean accepted, boolean confirmed) {
        List<String> parts = new java.util.ArrayList<>(offer.stream().map(TradeService.TradeItem::toString).toList());
        // Coins are listed only above 0, so an offer of 0 coins and no items reads "nothing".
        if (coins > 0) {
            parts.add(coins + " coins");
        }
        // Confirmed takes precedence over accepted, so a side shows at most one of the two marks.
        return name + " offers: " + (parts.isEmpty() ? "nothing" : String.join(", ", parts))
            + (confirmed ? " ✅ confirmed" : accepted ? " ☑️ accepted" : "");
    }

    private String startLink(String userId, String[] args) {
        if (args.length == 0) {
            return "Usage: " + config.botPrefix() + "link <minecraft-name>";
        }
        // A Discord account can hold only one link here; it must unlink before linking to another
        // player.
        if (linkRepository.findByDiscordId(userId).isPresent()) {
            return "❌ Your Discord account is already linked. Run " + config.botPrefix() + "unlink first.";
        }
        if (securityService.isRateLimited(userId)) {
            // The rate limit is checked before anything is stored, so a locked-out user creates no
            // captcha and no pending link.
            return lockoutReply(userId);
        }
        OfflinePlayer player = authMeBridgeService.offlinePlayer(args[0]);
        // A new link request replaces any earlier pending one for this user, so the answer always
        // completes the most recent request.
        pendingLinks.put(userId, player);
        SecurityService.CaptchaQuestion captcha = securityService.generateCaptchaQuestion();
        // Only a hash of the answer is stored, together with an expiry of now plus
        // captcha-expiry-seconds; with 120 seconds that is now + 120000 ms.
        verificationRepository.saveCaptcha(userId, securityService.hashSecret(captcha.answer()),
            System.currentTimeMillis() + config.captchaExpirySeconds() * 1000L);
        String secret = config.useVerificationCode() ? "<code>` with the one-time code from /link (Bedrock: /linkdc) in game"
            : "<password>` with your AuthMe password";
        return "🔐 Linking **" + args[0] + "**. Captcha: " + captcha.question() + " Reply `" + config.botPrefix() + "link <answer> " + secret + ".";
    }

    /**
     * A wrong or expired captcha answer or code counts as a failure, so repeated failures lock the
     * user out for security.lockout-seconds.
     */
    private String finishLink(String userId, String userName, String answer, String secret) {
        OfflinePlayer player = pendingLinks.get(userId);
        if (player == null) {
            return "❌ Start with " + config.botPrefix() + "link <minecraft-name> first.";
        }
        if (securityService.isRateLimited(userId)) {
            return lockoutReply(userId);
        }
        // No stored captcha, an expired one, or a hash mismatch all yield false.
        boolean captchaSolved = verificationRepository.findCaptcha(userId)
            .filter(captcha -> captcha.expiresAt() > System.currentTimeMillis())
            .map(captcha -> securityService.verifyPassword(answer, captcha.answerHash()))
            .orElse(false);
        String name = player.getName() != null ? player.getName() : "unknown";
        // Both the captcha and the secret are checked before the result is decided, and the reply
        // names neither, so it does not show which of the two was wrong.
        boolean secretValid = config.useVerificationCode()
            ? linkingService.verifyPendingLinkCode(player.getUniqueId(), secret.toUpperCase())
            : authMeBridgeService.checkPassword(name, secret);
        // Any failure leaves the pending link and captcha in place, so the user can answer again
        // until locked out or the captcha expires.
        if (!captchaSolved || !secretValid) {
            securityService.recordFailure(userId);
            return "❌ Wrong or expired captcha answer or " + (config.useVerificationCode() ? "code." : "password.");
        }
        // The link is stored first, then the one-time code, the captcha and the pending entry are
        // cleared, so none of them can be reused to link again.
        linkRepository.link(player.getUniqueId(), userId, System.currentTimeMillis());
        linkingService.clearPendingLinkCode(player.getUniqueId());
        verificationRepository.deleteCaptcha(userId);
        securityService.recordSuccess(userId);
        pendingLinks.remove(userId);
        changeLinkedRole(userId, true);
        loggingService.logNamedEvent(player.getUniqueId().toString(), name, "LINK", "Linked to Discord " + userName + " (" + userId + ")", "",
            floodgateService.isBedrockPlayer(player.getUniqueId()));
        return "✅ Linked your Discord account to **" + name + "**.";
    }

    private String lockoutReply(String userId) {
        return "❌ Too many failed attempts. Try again in " + securityService.remainingLockSeconds(userId) + " second(s).";
    }

    private String unlink(String userId, String userName) {
        var link = linkRepository.findByDiscordId(userId);
        if (link.isEmpty()) {
            return "❌ Your Discord account is not linked.";
        }
        UUID uuid = link.get().uuid();
        // The role is removed and the event logged after the link row is gone; a role change that
        // Discord refuses does not undo the unlink.
        linkRepository.unlinkByDiscordId(userId);
        changeLinkedRole(userId, false);
        loggingService.logNamedEvent(uuid.toString(), Bukkit.getOfflinePlayer(uuid).getName(), "UNLINK",
            "Unlinked from Discord " + userName + " (" + userId + ")", "", floodgateService.isBedrockPlayer(uuid));
        return "✅ Your Discord account was unlinked.";
    }

    private boolean isStaff(List<String> roleIds) {
        // A user counts as staff if any one of their role ids appears in any of the four
        // configured lists.
        return Stream.of(config.staffRoleIds(), config.ownerRoleIds(), config.adminRoleIds(), config.moderatorRoleIds())
            .flatMap(List::stream)
            .anyMatch(roleIds::contains);
    }

    /**
     * Grants or removes bot.linked-role-id where the bot is logged in and sees that role; a refusal
     * from Discord is logged.
     */
    private void changeLinkedRole(String userId, boolean grant) {
        JDA current = jda;
        String roleId = config.linkedRoleId();
        // getRoleById only finds roles in guilds the bot can see, so a blank id, a missing login
        // or an unknown role all end here without a request.
        Role role = current == null || roleId.isBlank() ? null : current.getRoleById(roleId);
        if (role == null) {
            return;
        }
        UserSnowflake user = UserSnowflake.fromId(userId);
        (grant ? role.getGuild().addRoleToMember(user, role) : role.getGuild().removeRoleFromMember(user, role))
            .queue(null, failure -> plugin.getLogger().warning("Could not change the linked role: " + failure.getMessage()));
    }

    private static List<String> roleIds(Member member) {
        // getMember is null for messages outside a guild, such as direct messages, which leaves no
        // roles and so no staff rights.
        return member == null ? List.of() : member.getRoles().stream().map(Role::getId).toList();
    }

    /**
     * Turns each received message, and each slash command when bot.slash-commands is on, into a
     * handleMessage call on the server's main thread, and sends the reply back.
     */
    private final class Listener extends ListenerAdapter {
        @Override
        public void onReady(ReadyEvent event) {
            // updateCommands replaces the bot's whole global command set with these nine, each
            // with an optional args string.
            if (config.slashCommandsEnabled()) {
                event.getJDA().updateCommands().addCommands(COMMANDS.stream()
                    .map(name -> Commands.slash(name, "CydaTix " + name).addOption(OptionType.STRING, "args", "The rest of the command", false))
                    .toList()).queue();
            }
        }

        @Override
        public void onMessageReceived(MessageReceivedEvent event) {
            // Ignoring bot authors keeps the bot from answering its own replies or relaying
            // another bot's messages.
            if (event.getAuthor().isBot()) {
                return;
            }
            List<String> roles = roleIds(event.getMember());
            dispatch(event.getAuthor().getId(), event.getAuthor().getName(), event.getChannel().getId(), roles,
                event.getMessage().getContentRaw(), event.getMessage().getAttachments().size(),
                reply -> event.getChannel().sendMessage(reply).queue());
        }

        @Override
        public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
            // A disabled setting or an unknown name is ignored even if Discord still has the
            // command registered.
            if (!config.slashCommandsEnabled() || !COMMANDS.contains(event.getName())) {
                return;
            }
            // Discord expects an answer within a few seconds; deferring at once, as ephemeral,
            // buys time for the main-thread task to answer through the hook.
            event.deferReply(true).queue();
            OptionMapping args = event.getOption("args");
            // Rebuilds the same text a chat message would carry, so "/buy args:stone 5" becomes
            // "!buy stone 5" with prefix "!" and follows the same parsing path.
            String text = config.botPrefix() + event.getName() + (args == null ? "" : " " + args.getAsString());
            dispatch(event.getUser().getId(), event.getUser().getName(), event.getChannel().getId(), roleIds(event.getMember()), text, 0,
                reply -> event.getHook().sendMessage(reply).queue());
        }

        private void dispatch(String userId, String userName, String channelId, List<String> roles, String text, int attachments,
                              Consumer<String> replyTo) {
            // JDA events arrive on its own threads, while handleMessage calls the Bukkit API, so
            // the work is moved onto the server's main thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                String reply = handleMessage(userId, userName, channelId, roles, text, attachments);
                if (reply != null) {
                    replyTo.accept(reply);
                }
            });
        }
    }

    private void send(String channelId, String text) {
        JDA current = jda;
        // Reads the field once, so a concurrent shutdown cannot set it to null between this check
        // and its use.
        if (current == null || channelId == null || channelId.isBlank()) {
            return;
        }
        TextChannel channel = current.getTextChannelById(channelId);
        // An id that does not match a text channel the bot can see is dropped without error.
        if (channel != null) {
            channel.sendMessage(text).queue();
        }
    }
}
