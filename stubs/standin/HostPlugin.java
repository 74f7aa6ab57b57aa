// Stand-ins for the host plug-ins Vault, AuthMe and floodgate (no registry serves them): each is an enabled
// plug-in of that name; Vault registers an in-memory economy, AuthMe its /register and /login and the logout
// on quit.
package standin;

import fr.xephi.authme.api.v3.AuthMeApi;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public record HostPlugin(String getName) implements Plugin {

    /**
     * Fixed at true, so these host plug-ins count as enabled from the moment they are added,
     * without the enable step a real Bukkit plug-in goes through.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    public static void installVault(Server server) {
        HostPlugin vault = new HostPlugin("Vault");
        server.getPluginManager().addPlugin(vault);
        server.getServicesManager().register(Economy.class, new MemoryEconomy(), vault);
    }

    public static void installFloodgate(Server server) {
        server.getPluginManager().addPlugin(new HostPlugin("floodgate"));
    }

    public static void installAuthMe(Server server) {
        HostPlugin authMe = new HostPlugin("AuthMe");
        AuthMeApi api = AuthMeApi.getInstance();
        api.reset();
        server.getPluginManager().addPlugin(authMe);
        server.registerCommand(authMe, "register", null, "/register <password> <password>");
        server.registerCommand(authMe, "login", null, "/login <password>");
        server.getPluginCommand(authMe, "register").setExecutor((sender, command, label, args) -> {
            if (!(sender instanceof Player player) || args.length < 2) {
                return false;
            }
            sender.sendMessage(api.register(player, args[0], args[1]));
            return true;
        });
        server.getPluginCommand(authMe, "login").setExecutor((sender, command, label, args) -> {
            if (!(sender instanceof Player player) || args.length < 1) {
                return false;
            }
            sender.sendMessage(api.login(player, args[0]));
            return true;
        });
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onQuit(PlayerQuitEvent event) {
                api.logout(event.getPlayer());
            }
        }, authMe);
    }

    /** Vault's economy kept in memory: a withdrawal larger than the balance fails. */
    public static final class MemoryEconomy implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0D);
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0 || amount > balance) {
                return new EconomyResponse(false);
            }
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(true);
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) {
                return new EconomyResponse(false);
            }
            balances.merge(player.getUniqueId(), amount, Double::sum);
            return new EconomyResponse(true);
        }
    }
}
