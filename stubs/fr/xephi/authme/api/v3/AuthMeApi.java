// Stand-in for AuthMe's API (no registry serves AuthMe): accounts made by the stand-in's /register, sessions
// opened by /login and closed on quit, with the last login time and IP of each account.
package fr.xephi.authme.api.v3;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class AuthMeApi {
    private static final AuthMeApi INSTANCE = new AuthMeApi();

    private record Account(String salt, String hash, Instant lastLogin, String lastIp) {
    }

    /** Lower-cased name to account; the password is kept as a salted SHA-256. */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Set<String> loggedIn = ConcurrentHashMap.newKeySet();

    public static AuthMeApi getInstance() {
        return INSTANCE;
    }

    /** Forgets every account and session, for a new stand-in server. */
    public void reset() {
        // Accounts and sessions exist only in memory here and reset wipes them, whereas AuthMe
        // keeps accounts in its database across restarts.
        accounts.clear();
        loggedIn.clear();
    }

    public boolean isAuthenticated(Player player) {
        return loggedIn.contains(player.getName().toLowerCase());
    }

    public boolean isRegistered(String name) {
        return accounts.containsKey(name.toLowerCase());
    }

    public boolean checkPassword(String name, String password) {
        Account account = accounts.get(name.toLowerCase());
        return account != null && account.hash().equals(hash(account.salt(), password));
    }

    public void forceLogout(Player player) {
        if (loggedIn.remove(player.getName().toLowerCase())) {
            player.sendMessage("You have been logged out.");
        }
    }

    public Instant getLastLoginTime(String name) {
        Account account = accounts.get(name.toLowerCase());
        return account == null ? null : account.lastLogin();
    }

    public String getLastIp(String name) {
        Account account = accounts.get(name.toLowerCase());
        return account == null ? null : account.lastIp();
    }

    /** AuthMe's /register: a new account, logged in at once. */
    public String register(Player player, String password, String confirmation) {
        if (isRegistered(player.getName())) {
            return "You already have registered this username!";
        }
        if (!password.equals(confirmation)) {
            return "Passwords didn't match, check them again!";
        }
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        String saltText = HexFormat.of().formatHex(salt);
        accounts.put(player.getName().toLowerCase(), new Account(saltText, hash(saltText, password), null, null));
        login(player, password);
        return "Successfully registered!";
    }

    /** AuthMe's /login. */
    public String login(Player player, String password) {
        String key = player.getName().toLowerCase();
        if (!isRegistered(key)) {
            return "This user isn't registered!";
        }
        if (loggedIn.contains(key)) {
            return "You're already logged in!";
        }
        if (!checkPassword(key, password)) {
            return "Wrong password!";
        }
        Account account = accounts.get(key);
        accounts.put(key, new Account(account.salt(), account.hash(), Instant.now(), player.getAddress().getAddress().getHostAddress()));
        loggedIn.add(key);
        return "Successful login!";
    }

    public void logout(Player player) {
        loggedIn.remove(player.getName().toLowerCase());
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
