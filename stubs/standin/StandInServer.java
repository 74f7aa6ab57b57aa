// The stand-in server's console (no Minecraft server can be had here): starts the server, loads the plug-in
// and runs one console line at a time from standard input; the grammar is in README.md.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import com.cydatix.CydaTixPlugin;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer {
    private final Server server;
    private final JavaPlugin plugin;

    /** Starts the server with the host plug-ins Vault, AuthMe and floodgate, less those named in without. */
    public StandInServer(File pluginsFolder, PrintStream out, List<String> without) throws ReflectiveOperationException {
        server = new Server(pluginsFolder, out);
        if (!without.contains("Vault")) {
            HostPlugin.installVault(server);
        }
        if (!without.contains("AuthMe")) {
            HostPlugin.installAuthMe(server);
        }
        if (!without.contains("floodgate")) {
            HostPlugin.installFloodgate(server);
        }
        plugin = server.loadPlugin();
    }

    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        int data = options.indexOf("--data");
        int without = options.indexOf("--without");
        StandInServer console = new StandInServer(new File(data >= 0 ? args[data + 1] : "run", "plugins"), System.out,
            without >= 0 ? Arrays.asList(args[without + 1].split(",")) : List.of());
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            console.line(line);
        }
        console.server.shutdown();
    }

    public Server server() {
        return server;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** Runs one console line, then lets the scheduler run what it was handed. */
    public void line(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        String[] words = trimmed.split("\\s+");
        try {
            run(trimmed, words);
        } catch (RuntimeException exception) {
            server.print("console error: " + exception);
        }
        server.getScheduler().settle();
    }

    private void run(String line, String[] words) {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line);
            return;
        }
        switch (words[0]) {
            case "join" -> server.join(words[1], words.length > 2 && words[2].equalsIgnoreCase("bedrock"));
            case "quit" -> server.quit(words[1]);
            case "chat" -> server.chat(player(words[1]), rest(words, 2));
            case "click" -> click(player(words[1]), Integer.parseInt(words[2]), words.length > 3 && words[3].equalsIgnoreCase("shift"));
            case "drag" -> drag(player(words[1]), Arrays.stream(words, 2, words.length).map(Integer::valueOf).toList());
            case "close" -> player(words[1]).closeInventory();
            case "eco" -> {
                Economy economy = server.getServicesManager().getRegistration(Economy.class).getProvider();
                economy.depositPlayer(server.getOfflinePlayer(words[1]), Double.parseDouble(words[2]));
                server.print(words[1] + " balance: " + economy.getBalance(server.getOfflinePlayer(words[1])));
            }
            case "give" -> give(player(words[1]), Material.valueOf(words[2].toUpperCase()), Integer.parseInt(words[3]));
            case "op" -> {
                server.setOp(words[1]);
                server.print("Made " + words[1] + " a server operator");
            }
            case "inv" -> inventory(player(words[1]));
            case "discord" -> {
                String reply = ((CydaTixPlugin) plugin).discordBotService().handleMessage(words[1], words[2], words[3],
                    words[4].equals("-") ? List.of() : Arrays.asList(words[4].split(",")), rest(words, 5), 0);
                if (reply != null) {
                    reply.lines().forEach(replyLine -> server.print("discord #" + words[3] + " bot> " + replyLine));
                }
            }
            case "tick" -> {
                for (int tick = 0; tick < Integer.parseInt(words[1]); tick++) {
                    server.getScheduler().tick();
                }
            }
            default -> {
                if (words.length > 1 && words[1].startsWith("/")) {
                    server.dispatchCommand(player(words[0]), rest(words, 1));
                } else {
                    server.print("Unknown console line: " + line);
                }
            }
        }
    }

    private static String rest(String[] words, int from) {
        return String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void give(Player player, Material material, int amount) {
        player.getInventory().addItem(new ItemStack(material, amount))
            .values().forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
        server.print("Gave " + amount + "x " + material + " to " + player.getName());
    }

    /** A plain click picks up, places or swaps with the cursor; a shift-click moves the stack to the other inventory. */
    private void click(Player player, int rawSlot, boolean shift) {
        // Only left clicks and shift-clicks are modelled. A right click, which in Minecraft picks
        // up half a stack or places a single item, has no form here.
        if (!player.hasWindowOpen()) {
            server.print(player.getName() + " has no window open");
            return;
        }
        InventoryView view = player.getOpenInventory();
        Inventory inventory = view.inventoryOf(rawSlot);
        int slot = view.slotOf(rawSlot);
        ItemStack current = inventory.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        InventoryAction action;
        if (shift) {
            action = current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        } else if (cursor == null) {
            action = current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL;
        } else {
            action = current == null ? InventoryAction.PLACE_ALL : current.isSimilar(cursor) ? InventoryAction.PLACE_SOME : InventoryAction.SWAP_WITH_CURSOR;
        }
        if (server.getPluginManager().callEvent(new InventoryClickEvent(view, rawSlot, action)).isCancelled()) {
            return;
        }
        switch (action) {
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = inventory == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                inventory.setItem(slot, other.addItem(current).get(0));
            }
            case PICKUP_ALL -> {
                player.setItemOnCursor(current);
                inventory.setItem(slot, null);
            }
            case PLACE_ALL -> {
                inventory.setItem(slot, cursor);
                player.setItemOnCursor(null);
            }
            case PLACE_SOME -> {
                int moved = Math.min(cursor.getAmount(), current.getType().getMaxStackSize() - current.getAmount());
                current.setAmount(current.getAmount() + moved);
                cursor.setAmount(cursor.getAmount() - moved);
                player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
            }
            case SWAP_WITH_CURSOR -> {
                inventory.setItem(slot, cursor);
                player.setItemOnCursor(current);
            }
            default -> {
            }
        }
    }

    /** A left-drag of the cursor stack over empty slots, split evenly between them. */
    private void drag(Player player, List<Integer> rawSlots) {
        ItemStack cursor = player.getItemOnCursor();
        if (!player.hasWindowOpen() || cursor == null) {
            server.print(player.getName() + " has nothing on the cursor to drag");
            return;
        }
        InventoryView view = player.getOpenInventory();
        if (server.getPluginManager().callEvent(new InventoryDragEvent(view, new HashSet<>(rawSlots))).isCancelled()) {
            return;
        }
        int each = cursor.getAmount() / rawSlots.size();
        for (int rawSlot : rawSlots) {
            // Only empty slots take a share here, whereas a Minecraft left-drag also tops up slots
            // that hold a matching stack. With 5 items over 2 empty slots, each slot gets 2 and 1
            // stays on the cursor.
            if (each > 0 && view.inventoryOf(rawSlot).getItem(view.slotOf(rawSlot)) == null) {
                ItemStack placed = cursor.clone();
                placed.setAmount(each);
                view.inventoryOf(rawSlot).setItem(view.slotOf(rawSlot), placed);
                cursor.setAmount(cursor.getAmount() - each);
            }
        }
        player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
    }

    private void inventory(Player player) {
        server.print(player.getName() + " inventory: " + describe(player.getInventory()));
        server.print(player.getName() + " ender chest: " + describe(player.getEnderChest()));
        if (player.hasWindowOpen()) {
            Inventory top = player.getOpenInventory().getTopInventory();
            server.print(player.getName() + " window \"" + top.getTitle() + "\": " + describe(top));
        }
        if (player.getItemOnCursor() != null) {
            server.print(player.getName() + " cursor: " + player.getItemOnCursor());
        }
    }

    private static String describe(Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        String listed = java.util.stream.IntStream.range(0, contents.length).filter(slot -> contents[slot] != null)
            .mapToObj(slot -> slot + ":" + contents[slot]).collect(Collectors.joining(", "));
        return listed.isEmpty() ? "empty" : listed;
    }
}
