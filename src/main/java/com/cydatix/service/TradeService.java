/*
 * Keeps trade state for pairs of players and carries out the swap. Pending invites, sessions and
 * each user's active session live in concurrent maps owned by this service. A session stages each
 * side's item offers and coins, plus accept, confirm and page values that callers set. Offers are
 * slot records built either from a live player or by parsing stored inventory strings, and the
 * same data can be rendered as markdown text. executeTrade reads both sides, live or from the
 * offline repository, checks every offer and coin amount, then moves items, moves coins and saves
 * both inventories.
 */
package com.cydatix.service;

import com.cydatix.database.repository.OfflineInventoryRepository;
import com.cydatix.database.repository.PendingClaimRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class TradeService {
   /**
    * executeTrade uses this to load the inventories of players who are not online and to save both
    * players' inventories after a swap.
    */
   private final OfflineInventoryRepository offlineInventoryRepository;
   /**
    * executeTrade uses this to record an offline recipient's overflow items as claim strings.
    */
   private final PendingClaimRepository pendingClaimRepository;

   public TradeService(OfflineInventoryRepository offlineInventoryRepository,
                       PendingClaimRepository pendingClaimRepository) {
      this.offlineInventoryRepository = offlineInventoryRepository;
      this.pendingClaimRepository = pendingClaimRepository;
   }

   /**
    * Immutable record of one offered slot. Type picks the container, slot is the index in it, and
    * material and amount are what the slot held when offered. executeTrade checks these against
    * the slot again before anything moves.
    */
   public static final class TradeItem {
      private final String type; // "inv" or "ec"
      private final int slot;
      private final org.bukkit.Material material;
      private final int amount;

      public TradeItem(String type, int slot, org.bukkit.Material material, int amount) {
         this.type = type;
         this.slot = slot;
         this.material = material;
         this.amount = amount;
      }

      public String type() { return type; }
      public int slot() { return slot; }
      public org.bukkit.Material material() { return material; }
      public int amount() { return amount; }

      @Override
      public String toString() {
         // Any type other than "inv" prints as Enderchest; for example, 12 DIRT in ec slot 4 gives
         // "12x DIRT (Enderchest Slot 4)".
         return amount + "x " + material.name() + " (" + (type.equals("inv") ? "Inventory" : "Enderchest") + " Slot " + slot + ")";
      }
   }

   /**
    * Mutable state of one trade between side A and side B, with no locking on its fields, so
    * callers must coordinate access. The user ids are the keys in userActiveSessions, while the
    * UUIDs locate the players and their inventories.
    */
   public static final class TradeSession {
      private final String id;
      private final String userAId;
      private final UUID uuidA;
      private final String nameA;
      private final String userBId;
      private final UUID uuidB;
      private final String nameB;

      // Staged offers, coins, accepts, confirmations, and current page
      private final List<TradeItem> offerA = new ArrayList<>();
      private final List<TradeItem> offerB = new ArrayList<>();
      /**
       * executeTrade moves a coin amount only when it is above zero, so zero or negative values
       * move nothing and are not balance-checked.
       */
      private double coinsA = 0.0;
      private double coinsB = 0.0;
      private boolean acceptedA = false;
      private boolean acceptedB = false;
      private boolean confirmedA = false;
      private boolean confirmedB = false;
      private int pageA = 0;
      private int pageB = 0;
      /**
       * Milliseconds since the epoch, set at construction and refreshed by touch().
       */
      private long lastInteraction;

      public TradeSession(String id, String userAId, UUID uuidA, String nameA, String userBId, UUID uuidB, String nameB) {
         this.id = id;
         this.userAId = userAId;
         this.uuidA = uuidA;
         this.nameA = nameA;
         this.userBId = userBId;
         this.uuidB = uuidB;
         this.nameB = nameB;
         this.lastInteraction = System.currentTimeMillis();
      }

      public String id() { return id; }
      public String userAId() { return userAId; }
      public UUID uuidA() { return uuidA; }
      public String nameA() { return nameA; }
      public String userBId() { return userBId; }
      public UUID uuidB() { return uuidB; }
      public String nameB() { return nameB; }

      /**
       * Returns the live list, not a copy; offers are added and removed through it, and
       * executeTrade reads it.
       */
      public List<TradeItem> offerA() { return offerA; }
      public List<TradeItem> offerB() { return offerB; }

      public double coinsA() { return coinsA; }
      public void setCoinsA(double coinsA) { this.coinsA = coinsA; }

      public double coinsB() { return coinsB; }
      public void setCoinsB(double coinsB) { this.coinsB = coinsB; }

      public boolean acceptedA() { return acceptedA; }
      public void setAcceptedA(boolean acceptedA) { this.acceptedA = acceptedA; }

      public boolean acceptedB() { return acceptedB; }
      public void setAcceptedB(boolean acceptedB) { this.acceptedB = acceptedB; }

      public boolean confirmedA() { return confirmedA; }
      public void setConfirmedA(boolean confirmedA) { this.confirmedA = confirmedA; }

      public boolean confirmedB() { return confirmedB; }
      public void setConfirmedB(boolean confirmedB) { this.confirmedB = confirmedB; }

      public int pageA() { return pageA; }
      public void setPageA(int pageA) { this.pageA = pageA; }

      public int pageB() { return pageB; }
      public void setPageB(int pageB) { this.pageB = pageB; }

      public long lastInteraction() { return lastInteraction; }
      public void touch() { this.lastInteraction = System.currentTimeMillis(); }
   }

   // Tracks active trading sessions
   private final Map<String, TradeSession> sessions = new ConcurrentHashMap<>();
   // Maps userId to their currently active sessionId
   private final Map<String, String> userActiveSessions = new ConcurrentHashMap<>();
   // Tracks pending in-game trade invites: Recipient UUID -> List of Sender UUIDs
   private final Map<UUID, List<UUID>> pendingInvites = new ConcurrentHashMap<>();

   public void addInGameInvite(UUID sender, UUID target) {
      // Duplicate sender entries are kept; the copy-on-write list lets readers iterate while
      // others add. The add is made under the map's lock, so a removal cannot drop it.
      pendingInvites.compute(target, (k, senders) -> {
         List<UUID> list = senders != null ? senders : new java.util.concurrent.CopyOnWriteArrayList<>();
         list.add(sender);
         return list;
      });
   }

   /**
    * True only while at least one copy of sender's invite is stored for target.
    */
   public boolean hasInviteFrom(UUID sender, UUID target) {
      List<UUID> senders = pendingInvites.get(target);
      return senders != null && senders.contains(sender);
   }

   public void removeInGameInvite(UUID sender, UUID target) {
      // Removes one occurrence only; the recipient's entry is dropped once no senders remain, in
      // one step, so an invite added meanwhile is kept.
      pendingInvites.computeIfPresent(target, (k, senders) -> {
         senders.remove(sender);
         return senders.isEmpty() ? null : senders;
      });
   }

   /**
    * Returns a copy, so callers can change it without touching the stored list; a sender who
    * invited twice appears twice.
    */
   public List<UUID> getInvitesFor(UUID target) {
      List<UUID> senders = pendingInvites.get(target);
      return senders != null ? new ArrayList<>(senders) : new ArrayList<>();
   }

   /**
    * Both users are pointed at the new id, replacing any earlier mapping. An earlier session stays
    * in sessions until endSession is called for it, and a session with the same id is replaced.
    */
   public TradeSession createSession(String id, String userAId, UUID uuidA, String nameA, String userBId, UUID uuidB, String nameB) {
      TradeSession session = new TradeSession(id, userAId, uuidA, nameA, userBId, uuidB, nameB);
      sessions.put(id, session);
      userActiveSessions.put(userAId, id);
      userActiveSessions.put(userBId, id);
      return session;
   }

   public TradeSession getSession(String id) {
      return sessions.get(id);
   }

   /**
    * Returns null when the user has no mapping or when the mapped session has already been
    * removed.
    */
   public TradeSession getSessionForUser(String userId) {
      String sid = userActiveSessions.get(userId);
      if (sid == null) return null;
      return sessions.get(sid);
   }

   /**
    * Unknown ids are ignored; otherwise both users' active-session entries are removed along with
    * the session, where they still point at it.
    */
   public void endSession(String id) {
      TradeSession session = sessions.remove(id);
      if (session != null) {
         // The two-argument remove deletes the entry only if it still holds this id, so a user who
         // has already moved to a newer session keeps that mapping.
         userActiveSessions.remove(session.userAId(), id);
         userActiveSessions.remove(session.userBId(), id);
      }
   }

   // ─── Online Inventory Logic ──────────────────────────────────────────────────

   public String formatInventoryLayout(Player player) {
      // Output is markdown: a bold heading and a code block for each container. Amounts are padded
      // to two characters; for example, 5 DIRT in slot 3 gives "Slot 03:  5x DIRT".
      StringBuilder builder = new StringBuilder();
      builder.append("🎒 **").append(player.getName()).append("'s Live Inventory:**\n");
      builder.append("```\n");

      Inventory inv = player.getInventory();
      boolean hasItems = false;
      // Iterate over all 36 slots (0-8: Hotbar, 9-35: Backpack)
      for (int i = 0; i < 36; i++) {
         ItemStack stack = inv.getItem(i);
         if (stack != null && stack.getType() != org.bukkit.Material.AIR) {
            hasItems = true;
            builder.append(String.format("Slot %02d: %2dx %s\n", i, stack.getAmount(), stack.getType().name()));
         }
      }
      // Reached when every slot was null or AIR.
      if (!hasItems) {
         builder.append("Inventory is empty.\n");
      }
      builder.append("```\n");

      builder.append("🧳 **").append(player.getName()).append("'s Ender Chest:**\n");
      builder.append("```\n");
      Inventory ec = player.getEnderChest();
      boolean hasEc = false;
      // Iterate over all 27 enderchest slots
      for (int i = 0; i < 27; i++) {
         ItemStack stack = ec.getItem(i);
         if (stack != null && stack.getType() != org.bukkit.Material.AIR) {
            hasEc = true;
            // Ender chest slots carry an E prefix, as in "Slot E07", which sets them apart from
            // main slots in the same message.
            builder.append(String.format("Slot E%02d: %2dx %s\n", i, stack.getAmount(), stack.getType().name()));
         }
      }
      if (!hasEc) {
         builder.append("Ender Chest is empty.\n");
      }
      builder.append("```");

      return builder.toString();
   }

   /**
    * Lists main slots 0-35 first, then ender chest slots 0-26, each in slot order and skipping
    * null and AIR. This is the same order formatInventoryLayout prints.
    */
   public List<TradeItem> getNonEmptySlots(Player player) {
      List<TradeItem> list = new ArrayList<>();
      
      Inventory inv = player.getInventory();
      for (int i = 0; i < 36; i++) {
         ItemStack stack = inv.getItem(i);
         if (stack != null && stack.getType() != org.bukkit.Material.AIR) {
            list.add(new TradeItem("inv", i, stack.getType(), stack.getAmount()));
         }
      }

      Inventory ec = player.getEnderChest();
      for (int i = 0; i < 27; i++) {
         ItemStack stack = ec.getItem(i);
         if (stack != null && stack.getType() != org.bukkit.Material.AIR) {
            list.add(new TradeItem("ec", i, stack.getType(), stack.getAmount()));
         }
      }

      return list;
   }

   // ─── Offline Inventory Logic ──────────────────────────────────────────────────

   public static List<TradeItem> parseOfflineInventory(String data, String type) {
      // Reads entries of the form slot:MATERIAL:amount separated by semicolons; for example,
      // "3:DIRT:12;7:STONE:64" gives two items. Null or blank data gives an empty list.
      List<TradeItem> list = new ArrayList<>();
      if (data == null || data.trim().isEmpty()) return list;
      String[] parts = data.split(";");
      for (String part : parts) {
         if (part.trim().isEmpty()) continue;
         String[] itemParts = part.split(":");
         // Entries without exactly three parts are skipped. So are entries with a non-integer slot
         // or amount, or a name that is not an exact Material constant, because the catch drops
         // them without error.
         if (itemParts.length == 3) {
            try {
               int slot = Integer.parseInt(itemParts[0]);
               org.bukkit.Material mat = org.bukkit.Material.valueOf(itemParts[1]);
               int amount = Integer.parseInt(itemParts[2]);
               list.add(new TradeItem(type, slot, mat, amount));
            } catch (Exception ignored) {}
         }
      }
      return list;
   }

   /**
    * Uses the same layout as formatInventoryLayout but is built from stored strings. Main entries
    * with slot 36 or above are left out, while ender chest entries are shown whatever their slot.
    */
   public String formatOfflineInventoryLayout(String name, String invData, String ecData) {
      StringBuilder builder = new StringBuilder();
      builder.append("🎒 **").append(name).append("'s Live Inventory (Offline):**\n");
      builder.append("```\n");
      List<TradeItem> invItems = parseOfflineInventory(invData, "inv");
      boolean hasItems = false;
      for (TradeItem item : invItems) {
         if (item.slot() < 36) {
            hasItems = true;
            builder.append(String.format("Slot %02d: %2dx %s\n", item.slot(), item.amount(), item.material().name()));
         }
      }
      if (!hasItems) {
         builder.append("Inventory is empty.\n");
      }
      builder.append("```\n");

      builder.append("🧳 **").append(name).append("'s Ender Chest (Offline):**\n");
      builder.append("```\n");
      List<TradeItem> ecItems = parseOfflineInventory(ecData, "ec");
      boolean hasEc = false;
      for (TradeItem item : ecItems) {
         hasEc = true;
         builder.append(String.format("Slot E%02d: %2dx %s\n", item.slot(), item.amount(), item.material().name()));
      }
      if (!hasEc) {
         builder.append("Ender Chest is empty.\n");
      }
      builder.append("```");
      return builder.toString();
   }

   /**
    * Unlike formatOfflineInventoryLayout, no slot filter is applied. Main entries come first, then
    * ender chest entries, each in stored order.
    */
   public List<TradeItem> getNonEmptyOfflineSlots(String invData, String ecData) {
      List<TradeItem> list = new ArrayList<>();
      list.addAll(parseOfflineInventory(invData, "inv"));
      list.addAll(parseOfflineInventory(ecData, "ec"));
      return list;
   }

   // Adds the stack to slots 0-35 only and returns whatever did not fit
   public static Map<Integer, ItemStack> addItemToMainInventory(Inventory inv, ItemStack stack) {
      // Example: adding 10 DIRT (max 64) when slot 2 holds 60 DIRT fills slot 2 to 64 and leaves
      // 6, which go into the first empty slot. With no empty slot, the result is {0: 6 DIRT}. The
      // map has at most one entry and it is always keyed 0; the passed stack itself is not
      // changed.
      Map<Integer, ItemStack> overflow = new HashMap<>();
      int amountLeft = stack.getAmount();
      org.bukkit.Material type = stack.getType();
      // Items that do not stack have a max of 1, so step 1 finds no space and each one takes its
      // own empty slot.
      int maxStack = type.getMaxStackSize();
      
      // Step 1: Stack with existing items in slots 0-35
      for (int i = 0; i < 36; i++) {
         ItemStack existing = inv.getItem(i);
         if (existing != null && existing.isSimilar(stack)) {
            // Matching is by material and metadata; a full stack gives zero space and is skipped.
            int space = maxStack - existing.getAmount();
            if (space > 0) {
               if (amountLeft <= space) {
                  existing.setAmount(existing.getAmount() + amountLeft);
                  amountLeft = 0;
                  break;
               } else {
                  existing.setAmount(maxStack);
                  amountLeft -= space;
               }
            }
         }
      }

      // Step 2: Fill empty slots 0-35 (main inventory, hotbar, armor slots ignored)
      if (amountLeft > 0) {
         for (int i = 0; i < 36; i++) {
            ItemStack existing = inv.getItem(i);
            if (existing == null || existing.getType() == org.bukkit.Material.AIR) {
               // Each empty slot takes at most one full stack; for example, 130 of a 64-max item
               // gives slots of 64, 64 and 2.
               int toAdd = Math.min(amountLeft, maxStack);
               ItemStack added = stack.clone();
               added.setAmount(toAdd);
               inv.setItem(i, added);
               amountLeft -= toAdd;
               if (amountLeft <= 0) {
                  break;
               }
            }
         }
      }

      // Step 3: Add leftover to overflow map
      if (amountLeft > 0) {
         ItemStack rest = stack.clone();
         rest.setAmount(amountLeft);
         overflow.put(0, rest);
      }

      return overflow;
   }

   // Executes the live swap of items and coins
   public synchronized String executeTrade(TradeSession session, EconomyGameService economyGameService) {
      // Synchronized on this service, so two calls cannot interleave here. Every check runs before
      // anything changes, so a failed check returns a message and leaves inventories and balances
      // untouched. A side counts as live only if the server returns an online player for its UUID;
      // otherwise its stored inventory is loaded into temporary containers and written back at the
      // end.
      Player playerA = org.bukkit.Bukkit.getPlayer(session.uuidA());
      Player playerB = org.bukkit.Bukkit.getPlayer(session.uuidB());

      // Load Player A's inventories
      boolean onlineA = (playerA != null && playerA.isOnline());
      Inventory invA;
      Inventory ecA;
      OfflineInventoryRepository.OfflineInventory offlineInvA = null;

      if (onlineA) {
         invA = playerA.getInventory();
         ecA = playerA.getEnderChest();
      } else {
         offlineInvA = offlineInventoryRepository.load(session.uuidA());
         // The temporary main container has 45 slots, so stored slots past 35 load too, but
         // addItemToMainInventory still fills only slots 0-35.
         invA = org.bukkit.Bukkit.createInventory(null, 45, "Offline Inventory A");
         ecA = org.bukkit.Bukkit.createInventory(null, 27, "Offline Enderchest A");
         OfflineInventoryRepository.deserialize(offlineInvA.inventoryData(), invA);
         OfflineInventoryRepository.deserialize(offlineInvA.enderchestData(), ecA);
      }

      // Load Player B's inventories
      boolean onlineB = (playerB != null && playerB.isOnline());
      Inventory invB;
      Inventory ecB;
      OfflineInventoryRepository.OfflineInventory offlineInvB = null;

      if (onlineB) {
         invB = playerB.getInventory();
         ecB = playerB.getEnderChest();
      } else {
         offlineInvB = offlineInventoryRepository.load(session.uuidB());
         invB = org.bukkit.Bukkit.createInventory(null, 45, "Offline Inventory B");
         ecB = org.bukkit.Bukkit.createInventory(null, 27, "Offline Enderchest B");
         OfflineInventoryRepository.deserialize(offlineInvB.inventoryData(), invB);
         OfflineInventoryRepository.deserialize(offlineInvB.enderchestData(), ecB);
      }

      // Validate Player A's offered items
      for (TradeItem item : session.offerA()) {
         // Only material and count are compared, not item metadata, and the slot may hold more
         // than was offered.
         Inventory inv = item.type().equals("inv") ? invA : ecA;
         ItemStack stack = inv.getItem(item.slot());
         if (stack == null || stack.getType() != item.material() || stack.getAmount() < item.amount()) {
            return "❌ Trade failed: " + session.nameA() + " no longer has " + item.toString() + " in that slot.";
         }
      }

      // Validate Player B's offered items
      for (TradeItem item : session.offerB()) {
         Inventory inv = item.type().equals("inv") ? invB : ecB;
         ItemStack stack = inv.getItem(item.slot());
         if (stack == null || stack.getType() != item.material() || stack.getAmount() < item.amount()) {
            return "❌ Trade failed: " + session.nameB() + " no longer has " + item.toString() + " in that slot.";
         }
      }

      // Validate coins
      if (session.coinsA() > 0) {
         org.bukkit.OfflinePlayer offlineA = org.bukkit.Bukkit.getOfflinePlayer(session.uuidA());
         if (economyGameService.balance(offlineA) < session.coinsA()) {
            return "❌ Trade failed: " + session.nameA() + " no longer has enough coins (" + session.coinsA() + ").";
         }
      }
      if (session.coinsB() > 0) {
         org.bukkit.OfflinePlayer offlineB = org.bukkit.Bukkit.getOfflinePlayer(session.uuidB());
         if (economyGameService.balance(offlineB) < session.coinsB()) {
            return "❌ Trade failed: " + session.nameB() + " no longer has enough coins (" + session.coinsB() + ").";
         }
      }

      // Validation passed; execute the swap.
      // 1. Take items from A
      List<ItemStack> takenFromA = new ArrayList<>();
      for (TradeItem item : session.offerA()) {
         Inventory inv = item.type().equals("inv") ? invA : ecA;
         ItemStack stack = inv.getItem(item.slot());
         // Offering the whole stack empties the slot, while a partial offer lowers the count; for
         // example, taking 10 from 64 leaves 54.
         if (stack.getAmount() == item.amount()) {
            inv.setItem(item.slot(), null);
         } else {
            stack.setAmount(stack.getAmount() - item.amount());
         }
         // The stack handed over keeps its metadata, such as enchantments and name.
         ItemStack taken = stack.clone();
         taken.setAmount(item.amount());
         takenFromA.add(taken);
      }

      // 2. Take items from B
      List<ItemStack> takenFromB = new ArrayList<>();
      for (TradeItem item : session.offerB()) {
         Inventory inv = item.type().equals("inv") ? invB : ecB;
         ItemStack stack = inv.getItem(item.slot());
         if (stack.getAmount() == item.amount()) {
            inv.setItem(item.slot(), null);
         } else {
            stack.setAmount(stack.getAmount() - item.amount());
         }
         ItemStack taken = stack.clone();
         taken.setAmount(item.amount());
         takenFromB.add(taken);
      }

      // 3. Give A's items to B
      for (ItemStack stack : takenFromA) {
         // B's main slots are filled first. Overflow is dropped at an online player's feet or, for
         // an offline one, becomes a pending claim such as "DROP:DIRT:6", which holds only
         // material and amount. The notice is sent once for each offered stack that overflowed.
         Map<Integer, ItemStack> overflow = addItemToMainInventory(invB, stack);
         if (!overflow.isEmpty()) {
            for (ItemStack over : overflow.values()) {
               if (onlineB) {
                  playerB.getWorld().dropItemNaturally(playerB.getLocation(), over);
               } else {
                  pendingClaimRepository.insertClaim(session.uuidB(), "DROP:" + over.getType().name() + ":" + over.getAmount());
               }
            }
            if (onlineB) {
               playerB.sendMessage("🎒 Your inventory was full, so some traded items were dropped at your feet!");
            }
         }
      }

      // 4. Give B's items to A
      for (ItemStack stack : takenFromB) {
         // Mirrors step 3 with the roles swapped, so A receives B's stacks under the same overflow
         // rules.
         Map<Integer, ItemStack> overflow = addItemToMainInventory(invA, stack);
         if (!overflow.isEmpty()) {
            for (ItemStack over : overflow.values()) {
               if (onlineA) {
                  playerA.getWorld().dropItemNaturally(playerA.getLocation(), over);
               } else {
                  pendingClaimRepository.insertClaim(session.uuidA(), "DROP:" + over.getType().name() + ":" + over.getAmount());
               }
            }
            if (onlineA) {
               playerA.sendMessage("🎒 Your inventory was full, so some traded items were dropped at your feet!");
            }
         }
      }

      // 5. Swap coins
      if (session.coinsA() > 0) {
         org.bukkit.OfflinePlayer offlineA = org.bukkit.Bukkit.getOfflinePlayer(session.uuidA());
         org.bukkit.OfflinePlayer offlineB = org.bukkit.Bukkit.getOfflinePlayer(session.uuidB());
         economyGameService.deposit(offlineA, -session.coinsA(), "TRADE", "Traded to " + session.nameB());
         economyGameService.deposit(offlineB, session.coinsA(), "TRADE", "Traded from " + session.nameA());
      }
      if (session.coinsB() > 0) {
         org.bukkit.OfflinePlayer offlineA = org.bukkit.Bukkit.getOfflinePlayer(session.uuidA());
         org.bukkit.OfflinePlayer offlineB = org.bukkit.Bukkit.getOfflinePlayer(session.uuidB());
         economyGameService.deposit(offlineB, -session.coinsB(), "TRADE", "Traded to " + session.nameA());
         economyGameService.deposit(offlineA, session.coinsB(), "TRADE", "Traded from " + session.nameB());
      }

      // Save modified inventories
      if (onlineA) {
         try {
            String serializedInvA = OfflineInventoryRepository.serialize(invA);
            String serializedEcA = OfflineInventoryRepository.serialize(ecA);
            // Player is online (0)
            offlineInventoryRepository.save(session.uuidA(), serializedInvA, serializedEcA, 0);
         } catch (Exception ignored) {}
         playerA.sendMessage("🤝 Trade successfully completed with " + session.nameB() + "!");
      } else {
         // Unlike the online branch, exceptions from serializing or saving are not caught here and
         // reach the caller after items and coins have already moved.
         String serializedInvA = OfflineInventoryRepository.serialize(invA);
         String serializedEcA = OfflineInventoryRepository.serialize(ecA);
         // Player is offline (1)
         offlineInventoryRepository.save(session.uuidA(), serializedInvA, serializedEcA, 1);
      }

      if (onlineB) {
         try {
            String serializedInvB = OfflineInventoryRepository.serialize(invB);
            String serializedEcB = OfflineInventoryRepository.serialize(ecB);
            // Player is online (0)
            offlineInventoryRepository.save(session.uuidB(), serializedInvB, serializedEcB, 0);
         } catch (Exception ignored) {}
         playerB.sendMessage("🤝 Trade successfully completed with " + session.nameA() + "!");
      } else {
         String serializedInvB = OfflineInventoryRepository.serialize(invB);
         String serializedEcB = OfflineInventoryRepository.serialize(ecB);
         // Player is offline (1)
         offlineInventoryRepository.save(session.uuidB(), serializedInvB, serializedEcB, 1);
      }

      // This message is returned to the caller; the players themselves were messaged above only
      // when online.
      return "✅ **Trade successfully completed!** Swapped items and coins between `" + session.nameA() + "` and `" + session.nameB() + "` successfully.";
   }
}
