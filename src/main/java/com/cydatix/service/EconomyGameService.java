/*
 * Runs Vault-backed gambling games, daily rewards, direct balance adjustments and armor-set gifts.
 * Each game first passes validateBet and draws a random outcome. It then calls settle, which
 * withdraws the stake, deposits any gross payout, records the transaction and audit event, and
 * starts a four-second per-player cooldown. claimDaily reads player meta for the 24-hour gate and
 * the streak, and pays through rewardDaily. The Vault economy is resolved once in the constructor;
 * without it, money operations report failure or a zero balance.
 */
package com.cydatix.service;

import com.cydatix.config.CydaTixConfig;
import com.cydatix.database.repository.EconomyRepository;
import com.cydatix.database.repository.LinkRepository;
import com.cydatix.database.repository.PlayerMetaRepository;
import com.cydatix.model.GameResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class EconomyGameService {

	private final JavaPlugin plugin;
	private final CydaTixConfig config;
	private final PlayerMetaRepository playerMetaRepository;
	private final EconomyRepository economyRepository;
	private final LoggingService loggingService;
	private final LinkRepository linkRepository;
	/**
	 * Per-player epoch-millisecond time until which new bets are refused. Only settle writes it;
	 * validateBet reads it.
	 */
	private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
	/**
	 * Null unless Vault and a registered Economy provider were both present when the constructor
	 * ran.
	 */
	private Economy economy;

	/**
	 * Five slot symbols; each of the three independent reels picks one with probability 1/5.
	 */
	private static final String[] SLOT_EMOJIS = {
			"<a:8311skeletonjugglehearts:1330937168717152257>",
			"<a:Happy:1495092580789260329>",
			"<a:blackfire:1488092982887583795>",
			"<a:dogeburger1:1332718473603842170>",
			"<a:AS_brow:1316972096693211156>"
	};

	private static final String[] SUITS = { "♥️", "♦️", "♣️", "♠️" };
	private static final String[] RANKS = { "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A" };

	private static class Card {
		final String rank;
		final String suit;

		Card(String rank, String suit) {
			this.rank = rank;
			this.suit = suit;
		}

		/**
		 * Aces count 11 here, and calculateScore lowers them to 1 as needed. Number ranks parse
		 * directly, e.g. "10" gives 10.
		 */
		int getValue() {
			if (rank.equals("A")) return 11;
			if (rank.equals("K") || rank.equals("Q") || rank.equals("J")) return 10;
			return Integer.parseInt(rank);
		}

		@Override
		public String toString() {
			return this.rank + this.suit;
		}
	}

	public EconomyGameService(JavaPlugin plugin, CydaTixConfig config, PlayerMetaRepository playerMetaRepository,
			EconomyRepository economyRepository, LoggingService loggingService, LinkRepository linkRepository) {
		this.plugin = plugin;
		this.config = config;
		this.playerMetaRepository = playerMetaRepository;
		this.economyRepository = economyRepository;
		this.loggingService = loggingService;
		this.linkRepository = linkRepository;
		setupVault();
	}

	public boolean isAvailable() {
		return economy != null;
	}

	public double balance(OfflinePlayer player) {
		return economy == null ? 0.0D : economy.getBalance(player);
	}

	public GameResult playCoinflip(OfflinePlayer player, double amount, String side) {
		if (!validateBet(player, amount)) {
			return new GameResult(false, false, amount, 0.0D, "Bet is invalid, over the max, on cooldown, or balance is too low.");
		}

		// A null or unrecognised side counts as heads; only text starting with "t" after trimming
		// and lowercasing picks tails.
		String sideClean = side == null ? "" : side.toLowerCase().trim();
		boolean choseHeads = !sideClean.startsWith("t");
		boolean heads = ThreadLocalRandom.current().nextBoolean();
		boolean won = choseHeads && heads || !choseHeads && !heads;

		// A win pays stake times coinflipMultiplier as a gross payout, so the player's net gain in
		// settle is payout minus stake.
		return settle(player, "COINFLIP", amount, won ? (amount * config.coinflipMultiplier()) : 0.0D, won ? "Coinflip win" : "Coinflip loss");
	}

	/**
	 * Rank and suit are drawn independently on each call. There is no deck, so the same card can
	 * appear twice in one round.
	 */
	private Card getRandomCard() {
		String rank = RANKS[ThreadLocalRandom.current().nextInt(RANKS.length)];
		String suit = SUITS[ThreadLocalRandom.current().nextInt(SUITS.length)];
		return new Card(rank, suit);
	}

	/**
	 * Counts every ace as 11, then subtracts 10 per ace while the total is over 21. Example: A, A,
	 * 9 sums to 31; one ace drops to give 21, and the loop stops.
	 */
	private static int calculateScore(List<Card> hand) {
		int score = 0;
		int aces = 0;
		for (Card card : hand) {
			score += card.getValue();
			if (card.rank.equals("A")) aces++;
		}
		while (score > 21 && aces > 0) {
			score -= 10;
			aces--;
		}
		return score;
	}

	public GameResult playBlackjack(OfflinePlayer player, double amount) {
		if (!validateBet(player, amount)) {
			return new GameResult(false, false, amount, 0.0D, "Bet is invalid, over the max, on cooldown, or balance is too low.");
		}

		List<Card> playerHand = new ArrayList<>();
		List<Card> dealerHand = new ArrayList<>();

		playerHand.add(getRandomCard());
		playerHand.add(getRandomCard());
		dealerHand.add(getRandomCard());
		dealerHand.add(getRandomCard());

		// The player makes no choices: the hand keeps drawing until it scores at least 16.
		while (calculateScore(playerHand) < 16) {
			playerHand.add(getRandomCard());
		}

		int playerScore = calculateScore(playerHand);
		// The dealer draws to 17 only when the player has not busted; a busted player loses
		// regardless.
		if (playerScore <= 21) {
			while (calculateScore(dealerHand) < 17) {
				dealerHand.add(getRandomCard());
			}
		}
		int dealerScore = calculateScore(dealerHand);

		boolean won = false;
		boolean push = false;
		double payout = 0.0D;
		String outcome = "";

		if (playerScore > 21) {
			outcome = "Busted!";
			won = false;
			payout = 0.0D;
		} else if (dealerScore > 21) {
			outcome = "Dealer Busted! You win!";
			won = true;
			// The gross payout is double the stake, so settle nets the player +amount. For a bet
			// of 100, it withdraws 100 and deposits 200.
			payout = amount * 2.0D;
		} else if (playerScore > dealerScore) {
			outcome = "You win!";
			won = true;
			payout = amount * 2.0D;
		} else if (playerScore == dealerScore) {
			outcome = "Push! Bet refunded.";
			push = true;
			won = false;
			// Returning the stake as payout makes settle withdraw and redeposit it, a net change
			// of zero.
			payout = amount;
		} else {
			outcome = "Dealer wins!";
			won = false;
			payout = 0.0D;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Your Hand: ");
		for (Card c : playerHand) {
			sb.append("[").append(c.toString()).append("] ");
		}
		sb.append("(").append(playerScore).append(")\n");
		sb.append("Dealer Hand: ");
		for (Card c : dealerHand) {
			sb.append("[").append(c.toString()).append("] ");
		}
		sb.append("(").append(dealerScore).append(")\n");
		sb.append(outcome);

		GameResult result = settle(player, "BLACKJACK", amount, payout, sb.toString());
		// Rebuilds the result so that won is true for a win or a push; settle already flags any
		// payout above zero as won.
		return new GameResult(result.success(), won || push, result.stake(), result.payout(), result.message());
	}

	public GameResult playLottery(OfflinePlayer player, double amount) {
		if (!validateBet(player, amount)) {
			return new GameResult(false, false, amount, 0.0D, "Bet is invalid, over the max, on cooldown, or balance is too low.");
		}

		// nextInt(100) yields 0..99, and values 0..19 win, which gives a 20% chance.
		boolean won = ThreadLocalRandom.current().nextInt(100) < 20;
		return settle(player, "LOTTERY", amount, won ? (amount * config.lotteryMultiplier()) : 0.0D, won ? "Lottery hit." : "Lottery miss.");
	}

	public GameResult playSlots(OfflinePlayer player, double amount) {
		if (!validateBet(player, amount)) {
			return new GameResult(false, false, amount, 0.0D, "Bet is invalid, over the max, on cooldown, or balance is too low.");
		}

		int first  = ThreadLocalRandom.current().nextInt(SLOT_EMOJIS.length);
		int second = ThreadLocalRandom.current().nextInt(SLOT_EMOJIS.length);
		int third  = ThreadLocalRandom.current().nextInt(SLOT_EMOJIS.length);

		String symbol1 = SLOT_EMOJIS[first];
		String symbol2 = SLOT_EMOJIS[second];
		String symbol3 = SLOT_EMOJIS[third];

		// Three of a kind pays the configured jackpot multiplier, two matching pays 1.5x, else loss
		boolean jackpot  = (first == second && second == third);
		// Of the 125 equally likely reel combinations, 5 are triples (4%) and 60 are all-distinct
		// (48%), leaving 60 (48%) with exactly two matching.
		boolean partial  = !jackpot && (first == second || second == third || first == third);

		double payout = 0.0D;
		String notes;

		if (jackpot) {
			payout = amount * config.slotsJackpotMultiplier();
			notes = "🎉 **JACKPOT!!** 🎉 Triple " + symbol1 + " — You hit the jackpot! 🔥";
		} else if (partial) {
			// The payout is gross 1.5x: a bet of 100 returns 150, a net gain of 50.
			payout = amount * 1.5D;
			notes = "✨ **Double match!** Two symbols aligned — small win! 💰";
		} else {
			payout = 0.0D;
			notes = "😬 No match! Better luck next spin...";
		}

		String rollText = "🎰 **SLOTS** ┃ " + symbol1 + " ┃ " + symbol2 + " ┃ " + symbol3 + " ┃";

		return settle(player, "SLOTS", amount, payout, rollText + "\n" + notes);
	}

	public GameResult claimDaily(OfflinePlayer player) {
		playerMetaRepository.touch(player.getUniqueId(), player.getName() == null ? "Unknown" : player.getName());
		// If no meta is found, the fallback has last claim 0 and streak 0, so the player is
		// eligible.
		PlayerMetaRepository.PlayerMeta meta = playerMetaRepository.find(player.getUniqueId())
				.orElse(new PlayerMetaRepository.PlayerMeta(player.getUniqueId(), player.getName() == null ? "Unknown" : player.getName(), 0L, 0));
		long now = System.currentTimeMillis();
		long oneDay = 24L * 60L * 60L * 1000L;

		if (now - meta.lastDailyClaim() < oneDay) {
			// Reports whole minutes left, rounded down. A claim 23 hours ago leaves 3,600,000 ms,
			// which is reported as 60.
			long remaining = ((oneDay - (now - meta.lastDailyClaim())) / 1000L) / 60L;
			return new GameResult(false, false, 0.0D, 0.0D, "You already claimed daily. Try again in about " + remaining + " minute(s).");
		}

		// Claiming within 48 hours of the last claim extends the streak. A longer gap resets it to
		// 1, and so does a first claim, whose last claim is 0.
		int streak = now - meta.lastDailyClaim() <= (oneDay * 2L) ? meta.dailyStreak() + 1 : 1;
		// The bonus is 50 per streak day, capped at 500: streak 3 adds 150, and a streak of 10 or
		// more adds 500.
		double reward = config.dailyReward() + Math.min(streak * 50.0D, 500.0D);
		GameResult payout = rewardDaily(player, streak, reward);
		if (!payout.success()) {
			return payout;
		}

		// Meta is updated only after payment succeeds, so a failed deposit does not use up the
		// day's claim.
		playerMetaRepository.updateDaily(player.getUniqueId(), player.getName() == null ? "Unknown" : player.getName(), streak, now);
		loggingService.logNamedEvent(player.getUniqueId().toString(), player.getName() == null ? "Unknown" : player.getName(), "DAILY_REWARD", "reward=" + reward + " streak=" + streak, "", false);
		return new GameResult(true, true, 0.0D, reward, payout.message());
	}

	/**
	 * Deposits the reward and logs it with stake 0. It checks no cooldown itself, so the 24-hour
	 * gate exists only in claimDaily.
	 */
	public GameResult rewardDaily(OfflinePlayer player, int streak, double reward) {
		if (economy == null) {
			return new GameResult(false, false, 0.0D, 0.0D, "Vault economy is not available.");
		}

		EconomyResponse response = economy.depositPlayer(player, reward);
		if (!response.transactionSuccess()) {
			return new GameResult(false, false, 0.0D, 0.0D, "Could not pay daily reward.");
		}

		economyRepository.logTransaction(player.getUniqueId(), player.getName() == null ? "Unknown" : player.getName(), "DAILY", 0.0D, reward, reward, "Daily streak " + streak, System.currentTimeMillis());
		return new GameResult(true, true, 0.0D, reward, "Daily reward claimed. Streak: " + streak);
	}

	private GameResult settle(OfflinePlayer player, String type, double stake, double payout, String notes) {
		if (economy == null) {
			return new GameResult(false, false, stake, 0.0D, "Vault economy is not available.");
		}

		// The stake is withdrawn before any payout, so even a winning bet needs the funds at this
		// moment.
		EconomyResponse withdraw = economy.withdrawPlayer(player, stake);
		if (!withdraw.transactionSuccess()) {
			return new GameResult(false, false, stake, 0.0D, "Could not withdraw the bet.");
		}

		boolean won = payout > 0.0D;
		if (won) {
			// The payout is gross and includes the returned stake. If this deposit fails, the
			// stake is redeposited, and no transaction or cooldown is recorded.
			EconomyResponse deposit = economy.depositPlayer(player, payout);
			if (!deposit.transactionSuccess()) {
				economy.depositPlayer(player, stake);
				return new GameResult(false, false, stake, 0.0D, "Could not pay out winnings.");
			}
		}

		// Net change: a stake of 100 with payout 200 gives +100, with payout 100 (a blackjack
		// push) gives 0, and a loss gives -100.
		double delta = won ? (payout - stake) : -stake;
		economyRepository.logTransaction(player.getUniqueId(), player.getName() == null ? "Unknown" : player.getName(), type, stake, payout, delta, notes, System.currentTimeMillis());
		loggingService.logNamedEvent(player.getUniqueId().toString(), player.getName() == null ? "Unknown" : player.getName(), "ECONOMY_" + type, "stake=" + stake + " payout=" + payout + " notes=" + notes, "", false);
		// The cooldown starts only after a successful settlement and lasts four seconds.
		cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + 4000L);
		return new GameResult(true, won, stake, payout, notes + (won ? " You won " + payout + "." : " Better luck next time."));
	}

	private boolean validateBet(OfflinePlayer player, double amount) {
		if (!config.gamblingEnabled() || economy == null) {
			return false;
		}

		// The amount must be in (0, maxBet]. The cooldown check follows, and the balance must then
		// cover the full stake.
		if (amount <= 0.0D || amount > config.maxBet()) {
			return false;
		}

		long cooldownUntil = cooldowns.getOrDefault(player.getUniqueId(), 0L);
		if (cooldownUntil > System.currentTimeMillis()) {
			return false;
		}

		return economy.getBalance(player) >= amount;
	}

	private void setupVault() {
		if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
			return;
		}

		// Runs only from the constructor, so a provider registered later is never picked up.
		RegisteredServiceProvider<Economy> provider = Bukkit.getServicesManager().getRegistration(Economy.class);
		if (provider != null) {
			economy = provider.getProvider();
		}
	}

	public boolean deposit(OfflinePlayer player, double amount, String type, String notes) {
		if (economy == null) {
			return false;
		}

		EconomyResponse response;
		// A negative amount withdraws its absolute value. The log records stake and payout as
		// non-negative sides: -50 logs stake 50, payout 0 and delta -50.
		if (amount < 0.0D) {
			response = economy.withdrawPlayer(player, -amount);
		} else {
			response = economy.depositPlayer(player, amount);
		}
		if (response.transactionSuccess()) {
			economyRepository.logTransaction(player.getUniqueId(), player.getName() == null ? "Unknown" : player.getName(), type, amount < 0.0D ? -amount : 0.0D, amount >= 0.0D ? amount : 0.0D, amount, notes, System.currentTimeMillis());
			return true;
		}

		return false;
	}

	public void giveArmorSet(org.bukkit.entity.Player player, String armorSet) {
		// Null, "none", and any name other than diamond or netherite (case-insensitive) give
		// nothing and send no message.
		if (armorSet == null || armorSet.equalsIgnoreCase("none")) {
			return;
		}

		org.bukkit.inventory.PlayerInventory inventory = player.getInventory();
		org.bukkit.Material[] materials;

		if (armorSet.equalsIgnoreCase("diamond")) {
			materials = new org.bukkit.Material[] {
					org.bukkit.Material.DIAMOND_HELMET,
					org.bukkit.Material.DIAMOND_CHESTPLATE,
					org.bukkit.Material.DIAMOND_LEGGINGS,
					org.bukkit.Material.DIAMOND_BOOTS
			};
		} else if (armorSet.equalsIgnoreCase("netherite")) {
			materials = new org.bukkit.Material[] {
					org.bukkit.Material.NETHERITE_HELMET,
					org.bukkit.Material.NETHERITE_CHESTPLATE,
					org.bukkit.Material.NETHERITE_LEGGINGS,
					org.bukkit.Material.NETHERITE_BOOTS
			};
		} else {
			return;
		}

		for (org.bukkit.Material material : materials) {
			org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(material);
			// addItem returns the items that did not fit; those are dropped at the player's
			// location, so no piece is lost.
			java.util.Map<Integer, org.bukkit.inventory.ItemStack> overflow = inventory.addItem(item);
			if (!overflow.isEmpty()) {
				for (org.bukkit.inventory.ItemStack overflowItem : overflow.values()) {
					player.getWorld().dropItemNaturally(player.getLocation(), overflowItem);
				}
			}
		}

		player.sendMessage(org.bukkit.ChatColor.GREEN + "🎉 You have received a " + armorSet + " armor set!");
	}
}
