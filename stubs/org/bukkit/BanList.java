// Stand-in for Bukkit's name ban list (no registry serves the Bukkit API).
package org.bukkit;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BanList {
    public enum Type { NAME }

    /** Lower-cased name to expiry (Long.MAX_VALUE when permanent). */
    private final Map<String, Long> bans = new ConcurrentHashMap<>();

    public void addBan(String target, String reason, Date expires, String source) {
        bans.put(target.toLowerCase(), expires == null ? Long.MAX_VALUE : expires.getTime());
    }

    public void pardon(String target) {
        bans.remove(target.toLowerCase());
    }

    public boolean isBanned(String target) {
        Long expires = bans.get(target.toLowerCase());
        return expires != null && expires > System.currentTimeMillis();
    }
}
