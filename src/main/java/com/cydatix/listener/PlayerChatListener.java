/*
 * Gates in-game chat before it leaves the server: when the AuthMe bridge reports itself available,
 * a player it does not consider authenticated has the message cancelled and gets a red notice. A
 * muted player is handled the same way, and any other message is passed to the chat bridge. The
 * login check runs first, so a muted player who has not logged in sees only the login notice.
 */
package com.cydatix.listener;

import com.cydatix.service.AuthMeBridgeService;
import com.cydatix.service.ChatBridgeService;
import com.cydatix.service.ModerationService;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public final class PlayerChatListener implements Listener {
    private final AuthMeBridgeService authMeBridgeService;
    private final ModerationService moderationService;
    private final ChatBridgeService chatBridgeService;

    public PlayerChatListener(
            AuthMeBridgeService authMeBridgeService,
            ModerationService moderationService,
            ChatBridgeService chatBridgeService
    ) {
        this.authMeBridgeService = authMeBridgeService;
        this.moderationService = moderationService;
        this.chatBridgeService = chatBridgeService;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // When AuthMe is unavailable, this check is skipped and every player moves on to the mute
        // check.
        if (authMeBridgeService.isAvailable() && !authMeBridgeService.isAuthenticated(event.getPlayer())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "Please finish AuthMe login before chatting.");
            return;
        }
        if (moderationService.isMuted(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "You are muted.");
            return;
        }

        // Only reached when neither check cancelled the event; the player and the raw message text
        // are forwarded as they are.
        chatBridgeService.forwardMinecraftChat(event.getPlayer(), event.getMessage());
    }
}
