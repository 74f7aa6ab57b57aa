/*
 * Runs a two-player item trade through a pair of 54-slot chest windows, one per player, where each
 * side fills its own 15-slot grid and sees the other side's grid mirrored. startGUISession stores
 * one shared session under both players' UUIDs and opens both windows. The click and drag handlers
 * allow edits only in the clicker's own grid, clear both ready flags after each edit, and schedule
 * syncOffers for the next tick so the mirror copies the finished change. An ender chest button
 * swaps in a copied 27-slot drawer, and clicking an item there moves it into the offer. When both
 * flags are set, checkAndCompleteTrade hands each side's items to the other, while closing a trade
 * window or the drawer cancels the session and returns every item to its owner.
 */
package com.cydatix.listener;

import com.cydatix.CydaTixPlugin;
import com.cydatix.service.TradeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class TradeGUIManager implements Listener {
	private final CydaTixPlugin plugin;
	private final TradeService tradeService;

	/**
	 * Both players' UUIDs map to the same session object. Ending a trade removes both keys, so
	 * later events from either player find no session and are ignored.
	 */
	private final Map<UUID, TradeGUISession> sessions = new ConcurrentHashMap<>();
	/**
	 * A player present here is browsing their ender chest drawer. The trade window's close event
	 * for them is ignored, so switching windows does not cancel the trade.
	 */
	private final Map<UUID, EnderChestDrawerContext> openDrawers = new ConcurrentHashMap<>();

	/**
	 * Slot is row*9+column, so A_SLOTS covers columns 0-2 of rows 0-4 (for example 20 is row 2,
	 * column 2) and B_SLOTS covers columns 6-8. A's real offer lives in invA at A_SLOTS and B's in
	 * invB at B_SLOTS, while the matching slots in the other window only hold display copies.
	 */
	private static final List<Integer> A_SLOTS = Arrays.asList(0, 1, 2, 9, 10, 11, 18, 19, 20, 27, 28, 29, 36, 37, 38);
	private static final List<Integer> B_SLOTS = Arrays.asList(6, 7, 8, 15, 16, 17, 24, 25, 26, 33, 34, 35, 42, 43, 44);

	public TradeGUIManager(CydaTixPlugin plugin, TradeService tradeService) {
		this.plugin = plugin;
		this.tradeService = tradeService;
	}

	/**
	 * Holds two separate inventories rather than one shared one. The ready flags record each
	 * side's confirmation, and active is cleared once the trade completes or is cancelled.
	 */
	public static final class TradeGUISession {
		private final UUID uuidA;
		private final UUID uuidB;
		private final Inventory invA;
		private final Inventory invB;
		private boolean readyA = false;
		private boolean readyB = false;
		private boolean active = true;

		public TradeGUISession(UUID uuidA, UUID uuidB, String nameA, String nameB) {
			this.uuidA = uuidA;
			this.uuidB = uuidB;
			// Both windows get the same title, so the handlers tell them apart by comparing the
			// inventory objects, never by title.
			this.invA = Bukkit.createInventory(null, 54, ChatColor.DARK_BLUE + "Trade: " + nameA + " vs " + nameB);
			this.invB = Bukkit.createInventory(null, 54, ChatColor.DARK_BLUE + "Trade: " + nameA + " vs " + nameB);
			setupLayouts();
		}

		/**
		 * Fills every non-grid slot: columns 3-5 of rows 0-4, plus slots 47-51, get separators.
		 * Slots 45 and 53 are A's and B's ready buttons, and 46 and 52 are their drawer buttons.
		 * Both windows show all four buttons, but a click only acts on the clicker's own pair.
		 */
		private void setupLayouts() {
			// Draw separator panes
			ItemStack sep = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
			ItemMeta meta = sep.getItemMeta();
			if (meta != null) {
				meta.setDisplayName(" ");
				sep.setItemMeta(meta);
			}

			// Columns 3, 4, 5 for rows 0-4, plus the bottom row between the buttons
			int[] separators = { 3, 4, 5, 12, 13, 14, 21, 22, 23, 30, 31, 32, 39, 40, 41, 47, 48, 49, 50, 51 };
			for (int slot : separators) {
				invA.setItem(slot, sep.clone());
				invB.setItem(slot, sep.clone());
			}

			// Ender Chest buttons on both sides
			ItemStack ecA = new ItemStack(Material.ENDER_CHEST);
			ItemMeta ecMetaA = ecA.getItemMeta();
			if (ecMetaA != null) {
				ecMetaA.setDisplayName(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Open Ender Chest Drawer");
				ecMetaA.setLore(
						Collections.singletonList(ChatColor.GRAY + "Click to safely retrieve items from your Ender Chest"));
				ecA.setItemMeta(ecMetaA);
			}
			invA.setItem(46, ecA.clone());
			invB.setItem(46, ecA.clone());

			ItemStack ecB = new ItemStack(Material.ENDER_CHEST);
			ItemMeta ecMetaB = ecB.getItemMeta();
			if (ecMetaB != null) {
				ecMetaB.setDisplayName(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Open Ender Chest Drawer");
				ecMetaB.setLore(
						Collections.singletonList(ChatColor.GRAY + "Click to safely retrieve items from your Ender Chest"));
				ecB.setItemMeta(ecMetaB);
			}
			invA.setItem(52, ecB.clone());
			invB.setItem(52, ecB.clone());

			// Ready states
			updateReadyButtons();
		}

		/**
		 * Redraws both ready panes in both windows, so each player sees the other's state. It must
		 * run after every change to readyA or readyB, or the panes go stale.
		 */
		public void updateReadyButtons() {
			// Side A ready button (slot 45)
			ItemStack btnA = new ItemStack(readyA ? Material.GREEN_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE);
			ItemMeta metaA = btnA.getItemMeta();
			if (metaA != null) {
				metaA.setDisplayName(readyA ? ChatColor.GREEN + "" + ChatColor.BOLD + "Ready (Click to Unready)"
						: ChatColor.RED + "" + ChatColor.BOLD + "Not Ready (Click to Ready)");
				btnA.setItemMeta(metaA);
			}
			invA.setItem(45, btnA.clone());
			invB.setItem(45, btnA.clone());

			// Side B ready button (slot 53)
			ItemStack btnB = new ItemStack(readyB ? Material.GREEN_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE);
			ItemMeta metaB = btnB.getItemMeta();
			if (metaB != null) {
				metaB.setDisplayName(readyB ? ChatColor.GREEN + "" + ChatColor.BOLD + "Ready (Click to Unready)"
						: ChatColor.RED + "" + ChatColor.BOLD + "Not Ready (Click to Ready)");
				btnB.setItemMeta(metaB);
			}
			invA.setItem(53, btnB.clone());
			invB.setItem(53, btnB.clone());
		}

		/**
		 * Copies each grid one way only: A's slots from invA into invB, and B's slots from invB
		 * into invA. Anything placed in the other side's slots of a window is overwritten, which
		 * is why the click and drag handlers refuse such edits. Clones keep the two windows from
		 * sharing stack objects.
		 */
		public void syncOffers() {
			// Copy Side A items to Side B display
			for (int slot : A_SLOTS) {
				ItemStack item = invA.getItem(slot);
				invB.setItem(slot, item == null ? null : item.clone());
			}
			// Copy Side B items to Side A display
			for (int slot : B_SLOTS) {
				ItemStack item = invB.getItem(slot);
				invA.setItem(slot, item == null ? null : item.clone());
			}
		}
	}

	public static final class EnderChestDrawerContext {
		private final UUID uuid;
		private final TradeGUISession session;

		public EnderChestDrawerContext(UUID uuid, TradeGUISession session) {
			this.uuid = uuid;
			this.session = session;
		}
	}

	/**
	 * Creates the session, registers it under both UUIDs before any window opens, and then shows
	 * each player their own window.
	 */
	public void startGUISession(Player playerA, Player playerB) {
		TradeGUISession session = new TradeGUISession(
				playerA.getUniqueId(),
				playerB.getUniqueId(),
				playerA.getName(),
				playerB.getName());
		sessions.put(playerA.getUniqueId(), session);
		sessions.put(playerB.getUniqueId(), session);

		playerA.openInventory(session.invA);
		playerB.openInventory(session.invB);
	}

	@EventHandler
	public void onInventoryClick(InventoryClickEvent event) {
		if (!(event.getWhoClicked() instanceof Player player))
			return;
		UUID uuid = player.getUniqueId();

		// Check if they are in an open drawer
		if (openDrawers.containsKey(uuid)) {
			event.setCancelled(true);
			EnderChestDrawerContext drawer = openDrawers.get(uuid);
			// Raw slots 0-26 are the drawer itself. Clicks in the player's inventory below it stay
			// cancelled and leave the drawer open.
			int clickedSlot = event.getRawSlot();

			// Any click inside the drawer, even on an empty slot, schedules the return to the
			// trade window below.
			if (clickedSlot >= 0 && clickedSlot < 27) {
				ItemStack clickedItem = event.getCurrentItem();
				if (clickedItem != null && clickedItem.getType() != Material.AIR) {
					TradeGUISession session = drawer.session;
					boolean isPlayerA = uuid.equals(session.uuidA);
					List<Integer> allowedSlots = isPlayerA ? A_SLOTS : B_SLOTS;
					Inventory targetInv = isPlayerA ? session.invA : session.invB;

					// Find first empty slot in trade offer
					int targetSlot = -1;
					// Takes the first free grid slot in list order. If slots 0 and 1 are filled,
					// the item goes to slot 2.
					for (int slot : allowedSlots) {
						ItemStack gridItem = targetInv.getItem(slot);
						if (gridItem == null || gridItem.getType() == Material.AIR) {
							targetSlot = slot;
							break;
						}
					}

					// The drawer copies the ender chest slot for slot, so the clicked raw slot is
					// also the index to clear in the real chest. The whole stack moves at once,
					// with no merging into matching stacks.
					if (targetSlot != -1) {
						// Add to offer slot
						targetInv.setItem(targetSlot, clickedItem.clone());

						// Remove from physical Ender Chest
						player.getEnderChest().setItem(clickedSlot, null);
						// And from the drawer's copy, so a second click before the switch adds nothing
						event.setCurrentItem(null);

						player.sendMessage(ChatColor.GREEN + "Added item from Ender Chest to trade offer.");

						// Reset readiness and sync
						session.readyA = false;
						session.readyB = false;
						session.updateReadyButtons();
						session.syncOffers();
					} else {
						player.sendMessage(ChatColor.RED + "\u274c Your trade offer slots are full! Cannot add more items.");
					}
				}
				// Close drawer and restore main trade window, if the trade is still on; the drawer is
				// unmarked first, so its close event leaves the trade open
				Bukkit.getScheduler().runTask(plugin, () -> {
					openDrawers.remove(uuid);
					// If the other player cancelled the trade meanwhile, active is false and no
					// window is reopened.
					if (drawer.session.active)
						player.openInventory(drawer.session.uuidA.equals(uuid) ? drawer.session.invA : drawer.session.invB);
				});
			}
			return;
		}

		// Not in drawer, check if in standard session GUI
		TradeGUISession session = sessions.get(uuid);
		if (session == null)
			return;

		Inventory topInv = event.getView().getTopInventory();
		// Events from any window other than this session's trade windows are left to the game.
		if (!topInv.equals(session.invA) && !topInv.equals(session.invB))
			return;

		// Collecting to the cursor would also pull from the mirrored offer of the other side
		if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
			event.setCancelled(true);
			return;
		}

		int rawSlot = event.getRawSlot();

		// If clicking in top inventory
		if (rawSlot >= 0 && rawSlot < 54) {
			boolean isPlayerA = uuid.equals(session.uuidA);

			// Controls allowed
			if (isPlayerA) {
				// Toggles the ready flag first, then checks completion, so the second player to
				// click ready is the one who triggers the swap.
				if (rawSlot == 45) {
					event.setCancelled(true);
					session.readyA = !session.readyA;
					session.updateReadyButtons();
					checkAndCompleteTrade(session);
				} else if (rawSlot == 46) {
					event.setCancelled(true);
					openEnderChestDrawer(player, session);
				} else if (A_SLOTS.contains(rawSlot)) {
					// Editing own grid, allowed
					session.readyA = false;
					session.readyB = false;
					session.updateReadyButtons();
					Bukkit.getScheduler().runTask(plugin, session::syncOffers);
				} else {
					event.setCancelled(true);
				}
			} else {
				if (rawSlot == 53) {
					event.setCancelled(true);
					session.readyB = !session.readyB;
					session.updateReadyButtons();
					checkAndCompleteTrade(session);
				} else if (rawSlot == 52) {
					event.setCancelled(true);
					openEnderChestDrawer(player, session);
				} else if (B_SLOTS.contains(rawSlot)) {
					session.readyA = false;
					session.readyB = false;
					session.updateReadyButtons();
					Bukkit.getScheduler().runTask(plugin, session::syncOffers);
				} else {
					event.setCancelled(true);
				}
			}
		} else {
			// Clicking outside the top inventory
			if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
				// Shift-clicks only move items into the player's own offer slots
				event.setCancelled(true);
				// The default shift-click could drop the stack into any free slot of the trade
				// window, including the other side's grid. Instead it is placed by hand in the
				// first free slot of the player's own grid. If that grid is full, the stack stays
				// in the player's inventory.
				boolean isPlayerA = uuid.equals(session.uuidA);
				Inventory ownInv = isPlayerA ? session.invA : session.invB;
				ItemStack moving = event.getCurrentItem();
				if (moving == null || moving.getType() == Material.AIR)
					return;
				for (int slot : isPlayerA ? A_SLOTS : B_SLOTS) {
					ItemStack gridItem = ownInv.getItem(slot);
					if (gridItem == null || gridItem.getType() == Material.AIR) {
						ownInv.setItem(slot, moving.clone());
						event.setCurrentItem(null);
						break;
					}
				}
			}
			// Every click in the lower inventory clears readiness, even a move that stays within
			// the player's own items.
			session.readyA = false;
			session.readyB = false;
			session.updateReadyButtons();
			Bukkit.getScheduler().runTask(plugin, session::syncOffers);
		}
	}

	@EventHandler
	public void onInventoryDrag(InventoryDragEvent event) {
		if (!(event.getWhoClicked() instanceof Player player))
			return;
		UUID uuid = player.getUniqueId();

		TradeGUISession session = sessions.get(uuid);
		if (session == null)
			return;

		Inventory topInv = event.getView().getTopInventory();
		if (!topInv.equals(session.invA) && !topInv.equals(session.invB))
			return;

		boolean isPlayerA = uuid.equals(session.uuidA);
		List<Integer> allowedSlots = isPlayerA ? A_SLOTS : B_SLOTS;

		// Raw slots below 54 are in the trade window. One forbidden slot cancels the whole drag,
		// while a drag that stays in the lower inventory passes but still clears readiness.
		for (int slot : event.getRawSlots()) {
			if (slot < 54) {
				// If they drag an item into top inventory and it is not an allowed offer slot
				if (!allowedSlots.contains(slot)) {
					event.setCancelled(true);
					return;
				}
			}
		}

		// If allowed, reset readiness and sync
		session.readyA = false;
		session.readyB = false;
		session.updateReadyButtons();
		Bukkit.getScheduler().runTask(plugin, session::syncOffers);
	}

	/**
	 * The player browses a copy of the ender chest, and only the drawer click handler changes the
	 * real chest.
	 */
	private void openEnderChestDrawer(Player player, TradeGUISession session) {
		Inventory virtualEc = Bukkit.createInventory(null, 27, ChatColor.DARK_PURPLE + "Ender Chest - Click to Trade");
		Inventory realEc = player.getEnderChest();

		// Copy items
		for (int i = 0; i < 27; i++) {
			ItemStack stack = realEc.getItem(i);
			virtualEc.setItem(i, stack == null ? null : stack.clone());
		}

		// The mark must be set before openInventory, because opening the drawer fires a close
		// event for the trade window, and the close handler relies on this mark to leave the trade
		// running.
		openDrawers.put(player.getUniqueId(), new EnderChestDrawerContext(player.getUniqueId(), session));
		player.openInventory(virtualEc);
	}

	@EventHandler
	public void onInventoryClose(InventoryCloseEvent event) {
		if (!(event.getPlayer() instanceof Player player))
			return;
		UUID uuid = player.getUniqueId();

		TradeGUISession open = sessions.get(uuid);
		Inventory closed = event.getView().getTopInventory();
		// Checks whether the window that closed is one of this player's trade windows. It is false
		// when the player has no session.
		boolean tradeWindowClosed = open != null && (closed.equals(open.invA) || closed.equals(open.invB));
		if (openDrawers.containsKey(uuid)) {
			// Switching to the drawer does not end the trade
			if (tradeWindowClosed)
				return;
			// Closing the drawer itself, by escape or by leaving, ends it as closing the trade window does
			openDrawers.remove(uuid);
		} else if (!tradeWindowClosed) {
			// Any other window, such as the drawer closing as the trade window reopens
			return;
		}

		// Returns null when the session has already ended. This happens on the close event caused
		// by the closeInventory calls below, or after a completed trade.
		TradeGUISession session = sessions.remove(uuid);
		if (session == null || !session.active)
			return;

		// Player closed trade GUI. Cancel the session and refund items
		session.active = false;
		sessions.remove(session.uuidA);
		sessions.remove(session.uuidB);

		Player playerA = Bukkit.getPlayer(session.uuidA);
		Player playerB = Bukkit.getPlayer(session.uuidB);

		if (playerA != null && playerA.isOnline()) {
			playerA.sendMessage(ChatColor.RED + "\u274c Trade cancelled. Items returned to inventory.");
			// Return Side A items
			for (int slot : A_SLOTS) {
				ItemStack item = session.invA.getItem(slot);
				if (item != null && item.getType() != Material.AIR) {
					// addItem returns the parts that did not fit, keyed by argument position. Each
					// leftover is dropped at the player's feet, so nothing is lost when the
					// inventory is full.
					HashMap<Integer, ItemStack> overflow = playerA.getInventory().addItem(item);
					for (ItemStack leftover : overflow.values()) {
						playerA.getWorld().dropItemNaturally(playerA.getLocation(), leftover);
					}
				}
			}
			// Closes the window if the player is still viewing it, or the drawer opened from it.
			if (playerA.getOpenInventory().getTopInventory().equals(session.invA) || openDrawers.containsKey(session.uuidA)) {
				playerA.closeInventory();
			}
		}

		if (playerB != null && playerB.isOnline()) {
			playerB.sendMessage(ChatColor.RED + "\u274c Trade cancelled. Items returned to inventory.");
			// Return Side B items
			for (int slot : B_SLOTS) {
				ItemStack item = session.invB.getItem(slot);
				if (item != null && item.getType() != Material.AIR) {
					HashMap<Integer, ItemStack> overflow = playerB.getInventory().addItem(item);
					for (ItemStack leftover : overflow.values()) {
						playerB.getWorld().dropItemNaturally(playerB.getLocation(), leftover);
					}
				}
			}
			// The same check as for side A: B's trade window, or a drawer opened from it, is
			// closed.
			if (playerB.getOpenInventory().getTopInventory().equals(session.invB) || openDrawers.containsKey(session.uuidB)) {
				playerB.closeInventory();
			}
		}
	}

	/**
	 * Does nothing unless both players are ready and the session is still active. synchronized
	 * serialises calls on this manager.
	 */
	private synchronized void checkAndCompleteTrade(TradeGUISession session) {
		if (!session.readyA || !session.readyB || !session.active)
			return;

		// Ending the session before handing out items lets the closeInventory calls at the end
		// fire close events that find no session, so the traded items are not also refunded.
		session.active = false;
		sessions.remove(session.uuidA);
		sessions.remove(session.uuidB);

		Player playerA = Bukkit.getPlayer(session.uuidA);
		Player playerB = Bukkit.getPlayer(session.uuidB);

		// If either player is offline, the session is put back under both keys with both flags
		// cleared, and no items move.
		if (playerA == null || !playerA.isOnline() || playerB == null || !playerB.isOnline()) {
			session.readyA = false;
			session.readyB = false;
			session.active = true;
			sessions.put(session.uuidA, session);
			sessions.put(session.uuidB, session);
			if (playerA != null)
				playerA.sendMessage(ChatColor.RED + "\u274c Trade failed: One of the players went offline.");
			if (playerB != null)
				playerB.sendMessage(ChatColor.RED + "\u274c Trade failed: One of the players went offline.");
			return;
		}

		// Gather items
		List<ItemStack> itemsFromA = new ArrayList<>();
		for (int slot : A_SLOTS) {
			ItemStack item = session.invA.getItem(slot);
			if (item != null && item.getType() != Material.AIR) {
				itemsFromA.add(item.clone());
			}
		}

		List<ItemStack> itemsFromB = new ArrayList<>();
		for (int slot : B_SLOTS) {
			ItemStack item = session.invB.getItem(slot);
			if (item != null && item.getType() != Material.AIR) {
				itemsFromB.add(item.clone());
			}
		}

		// Distribute items directly
		// Give A's items to B
		for (ItemStack item : itemsFromA) {
			HashMap<Integer, ItemStack> overflow = playerB.getInventory().addItem(item);
			for (ItemStack leftover : overflow.values()) {
				playerB.getWorld().dropItemNaturally(playerB.getLocation(), leftover);
			}
		}

		// Give B's items to A
		for (ItemStack item : itemsFromB) {
			HashMap<Integer, ItemStack> overflow = playerA.getInventory().addItem(item);
			for (ItemStack leftover : overflow.values()) {
				playerA.getWorld().dropItemNaturally(playerA.getLocation(), leftover);
			}
		}

		playerA.sendMessage(ChatColor.GREEN + "\ud83e\udd1d Trade successfully completed in-game!");
		playerB.sendMessage(ChatColor.GREEN + "\ud83e\udd1d Trade successfully completed in-game!");

		// Closing both windows fires close events that find no session and return without
		// refunding.
		playerA.closeInventory();
		playerB.closeInventory();
	}
}
