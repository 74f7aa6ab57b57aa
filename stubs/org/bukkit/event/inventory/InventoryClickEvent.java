// Stand-in for Bukkit's InventoryClickEvent (no registry serves the Bukkit API).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final InventoryAction action;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, InventoryAction action) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.action = action;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public InventoryView getView() {
        return view;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public InventoryAction getAction() {
        return action;
    }

    /**
     * A raw slot outside the window, such as -999, makes this stub throw from the array lookup,
     * where Bukkit's event returns null.
     */
    public ItemStack getCurrentItem() {
        return view.inventoryOf(rawSlot).getItem(view.slotOf(rawSlot));
    }

    public void setCurrentItem(ItemStack item) {
        view.inventoryOf(rawSlot).setItem(view.slotOf(rawSlot), item);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
