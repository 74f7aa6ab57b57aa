// Stand-in for Bukkit's Player (no registry serves the Bukkit API): an online player of the stand-in server,
// with inventories, an open window and the cursor item of a plain click.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements OfflinePlayer, CommandSender, HumanEntity {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27, "Ender Chest");
    private final Inventory crafting = new Inventory(5, "Crafting");
    private Inventory openTop;
    private ItemStack cursor;
    private boolean online = true;

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPlayedBefore() {
        // Always true here, even on a first join, where Bukkit answers false.
        return true;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void sendMessage(String message) {
        server.print(name + "> " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Answers with the server's op status alone, whatever permission is asked, unlike Bukkit.
        return server.isOp(name);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public InventoryView openInventory(Inventory inventory) {
        if (openTop != null) {
            closeInventory();
        }
        openTop = inventory;
        return getOpenInventory();
    }

    public void closeInventory() {
        if (openTop == null) {
            return;
        }
        InventoryView view = getOpenInventory();
        // The window is cleared before the close event fires, so handlers calling getOpenInventory
        // see the crafting view; Bukkit still shows the closing window.
        openTop = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    @Override
    public InventoryView getOpenInventory() {
        return new InventoryView(this, openTop == null ? crafting : openTop, inventory);
    }

    public boolean hasWindowOpen() {
        return openTop != null;
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack cursor) {
        this.cursor = cursor;
    }

    public World getWorld() {
        return server.getWorld();
    }

    public Location getLocation() {
        return new Location(name);
    }

    public InetSocketAddress getAddress() {
        // A fixed loopback address, not the player's connection as in Bukkit.
        return new InetSocketAddress("127.0.0.1", 25565);
    }

    public void kickPlayer(String message) {
        server.print(name + " was kicked: " + message);
        server.quit(name);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            // Flattened to legacy text, so click and hover events are lost; Spigot sends real
            // components.
            Player.this.sendMessage(BaseComponent.toLegacyText(components));
        }
    }
}
