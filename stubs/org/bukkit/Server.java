// Stand-in for a Bukkit server (no registry serves the Bukkit API or a Minecraft server): it loads plug-ins from
// their plugin.yml, holds the players, a ban list, a whitelist, the scheduler and event dispatch, runs commands
// and prints every message that a player or the console receives, naming the receiver.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File pluginsFolder;
    private final PrintStream out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Lower-cased name to every player that has joined once. */
    private final Map<String, OfflinePlayer> known = new ConcurrentHashMap<>();
    /** Each player's data, inventories included, kept from one session to the next as a server's world does. */
    private final Map<UUID, Player> playerData = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();
    private final Map<String, Object[]> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final BanList banList = new BanList();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("CONSOLE> " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private boolean whitelist;

    private record StoredPlayer(String getName, UUID getUniqueId, boolean hasPlayedBefore) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return false;
        }
    }

    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public void print(String line) {
        String plain = ChatColor.stripColor(line);
        output.add(plain);
        out.println(plain);
    }

    public List<String> output() {
        return output;
    }

    /** Loads the plug-in whose plugin.yml is on the class path, registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException exception) {
            throw new IllegalStateException("Could not read plugin.yml", exception);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((command, values) -> registerCommand(plugin, command,
            values == null ? null : (String) values.get("permission"), values == null ? null : (String) values.get("usage")));
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        print("[" + name + "] Enabling " + name);
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException exception) {
            print("[" + name + " SEVERE] Error occurred while enabling " + name + ": " + exception);
            exception.printStackTrace();
            disable(plugin);
        }
        return plugin;
    }

    public void registerCommand(Plugin owner, String name, String permission, String usage) {
        commands.put(name.toLowerCase(), new Object[] {owner, new PluginCommand(name, permission, usage)});
    }

    public PluginCommand getPluginCommand(Plugin owner, String name) {
        Object[] entry = commands.get(name.toLowerCase());
        return entry != null && entry[0] == owner ? (PluginCommand) entry[1] : null;
    }

    private void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            plugin.setEnabled(false);
            plugin.onDisable();
        }
    }

    public void shutdown() {
        new ArrayList<>(online.keySet()).forEach(this::quit);
        plugins.forEach(this::disable);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** Runs "/name args" (the slash optional) as the sender. */
    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        Object[] entry = commands.get(words[0].toLowerCase());
        if (entry == null || !((Plugin) entry[0]).isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        ((PluginCommand) entry[1]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** A player joins; refused while banned, or while the whitelist is on for anyone but an op. */
    public Player join(String name, boolean bedrock) {
        if (online.containsKey(name.toLowerCase())) {
            print(name + " is already online");
            return null;
        }
        // Only name bans are checked here; a real server also refuses banned profiles and IP
        // addresses.
        if (banList.isBanned(name)) {
            print(name + " could not join: You are banned from this server.");
            return null;
        }
        if (whitelist && !isOp(name)) {
            print(name + " could not join: You are not whitelisted on this server!");
            return null;
        }
        OfflinePlayer stored = getOfflinePlayer(name);
        String storedName = stored.getName();
        UUID uuid = stored.getUniqueId();
        Player player = playerData.computeIfAbsent(uuid, id -> new Player(this, storedName, id));
        player.setOnline(true);
        if (bedrock) {
            bedrockPlayers.add(uuid);
        } else {
            bedrockPlayers.remove(uuid);
        }
        online.put(name.toLowerCase(), player);
        known.put(name.toLowerCase(), new StoredPlayer(storedName, uuid, true));
        print(storedName + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        Player player = online.get(name.toLowerCase());
        if (player == null) {
            print(name + " is not online");
            return;
        }
        player.closeInventory();
        online.remove(name.toLowerCase());
        player.setOnline(false);
        print(player.getName() + " left the game");
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    /** A player chats: the message is broadcast unless a listener cancels it. */
    public void chat(Player player, String message) {
        // The chat event is fired on the calling thread here, while a real server fires it off the
        // main thread for chat typed by a player.
        AsyncPlayerChatEvent event = pluginManager.callEvent(new AsyncPlayerChatEvent(player, message));
        if (!event.isCancelled()) {
            broadcastMessage("<" + player.getName() + "> " + message);
        }
    }

    public int broadcastMessage(String message) {
        Collection<? extends Player> players = getOnlinePlayers();
        players.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    public boolean isBedrock(UUID uuid) {
        return bedrockPlayers.contains(uuid);
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase());
    }

    public void setOp(String name) {
        ops.add(name.toLowerCase());
    }

    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase());
    }

    /** The exact name first, else the one online name that starts with it. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        List<Player> matches = getOnlinePlayers().stream().filter(player -> player.getName().toLowerCase().startsWith(name.toLowerCase())).toList();
        // When several online names start with the text this gives null, whereas a Bukkit server
        // picks the match whose name is closest in length.
        return matches.size() == 1 ? matches.get(0) : null;
    }

    public Player getPlayer(UUID uuid) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        OfflinePlayer stored = known.get(name.toLowerCase());
        return stored != null ? stored : new StoredPlayer(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), false);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = getPlayer(uuid);
        if (player != null) {
            return player;
        }
        return known.values().stream().filter(stored -> stored.getUniqueId().equals(uuid)).findFirst().orElse(new StoredPlayer(null, uuid, false));
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().toArray(new OfflinePlayer[0]);
    }

    public List<Player> getOnlinePlayers() {
        synchronized (online) {
            // A copy taken at the time of the call, unlike Bukkit's view, which follows the
            // players who are online.
            return new ArrayList<>(online.values());
        }
    }

    public int getMaxPlayers() {
        // Fixed at 20 here; a real server returns its configured player limit.
        return 20;
    }

    public String getName() {
        // A fixed name here, not the name of the running server software.
        return "Minecraft";
    }

    public void setWhitelist(boolean value) {
        this.whitelist = value;
    }

    public boolean hasWhitelist() {
        return whitelist;
    }

    public BanList getBanList() {
        return banList;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld() {
        return world;
    }
}
