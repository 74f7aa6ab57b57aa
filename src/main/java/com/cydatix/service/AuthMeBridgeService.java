/*
 * Wraps the AuthMe v3 API through reflection, so no compile-time dependency on AuthMe is needed.
 * The constructor calls hook(), which finds the plugin under either of two names, obtains the API
 * singleton and caches six Method handles; if anything fails, authMeApi stays null. Each public
 * query then checks authMeApi and its handle and falls back to false, empty or a no-op. Reflection
 * failures are logged as warnings instead of being thrown.
 */
package com.cydatix.service;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Optional;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class AuthMeBridgeService {

	private final JavaPlugin plugin;
	/**
	 * Singleton returned by AuthMeApi.getInstance(). Null means not hooked, and every call checks
	 * it before using the cached Method handles below.
	 */
	private Object authMeApi;

	private Method isAuthenticatedMethod;
	private Method isRegisteredMethod;
	private Method checkPasswordMethod;
	private Method forceLogoutMethod;
	private Method getLastLoginTimeMethod;
	private Method getLastIpMethod;

	public AuthMeBridgeService(JavaPlugin plugin) {
		this.plugin = plugin;
		hook();
	}

	public boolean isAvailable() {
		return authMeApi != null;
	}

	/**
	 * Returns false both when the player is not authenticated and when AuthMe is unavailable or
	 * the call fails, so callers cannot tell these cases apart.
	 */
	public boolean isAuthenticated(Player player) {
		return invokeBoolean(isAuthenticatedMethod, player).orElse(false);
	}

	public boolean isRegistered(String username) {
		return invokeBoolean(isRegisteredMethod, username).orElse(false);
	}

	/**
	 * An unavailable AuthMe reads as a wrong password, because invokeBoolean's empty result
	 * becomes false.
	 */
	public boolean checkPassword(String username, String password) {
		return invokeBoolean(checkPasswordMethod, username, password).orElse(false);
	}

	public void forceLogout(Player player) {
		if (authMeApi == null || forceLogoutMethod == null || player == null) {
			return;
		}

		try {
			forceLogoutMethod.invoke(authMeApi, player);
		} catch (ReflectiveOperationException exception) {
			plugin.getLogger().warning("Could not force AuthMe logout: " + exception.getMessage());
		}
	}

	/**
	 * Yields a value only when the reflective call returns an Instant; null or any other type
	 * falls through to empty.
	 */
	public Optional<Instant> getLastLoginTime(String username) {
		if (authMeApi == null || getLastLoginTimeMethod == null) {
			return Optional.empty();
		}

		try {
			Object value = getLastLoginTimeMethod.invoke(authMeApi, username);
			if (value instanceof Instant instant) {
				return Optional.of(instant);
			}
		} catch (ReflectiveOperationException exception) {
			plugin.getLogger().warning("Could not read AuthMe last login: " + exception.getMessage());
		}

		return Optional.empty();
	}

	public Optional<String> getLastIp(String username) {
		if (authMeApi == null || getLastIpMethod == null) {
			return Optional.empty();
		}

		try {
			Object value = getLastIpMethod.invoke(authMeApi, username);
			// A null, non-String or blank IP is reported as empty.
			return value instanceof String string && !string.isBlank() ? Optional.of(string) : Optional.empty();
		} catch (ReflectiveOperationException exception) {
			plugin.getLogger().warning("Could not read AuthMe last IP: " + exception.getMessage());
			return Optional.empty();
		}
	}

	public OfflinePlayer offlinePlayer(String username) {
		return PlayerLookupUtils.getOfflinePlayerResilient(username);
	}

	private void hook() {
		// Tries the plugin name "AuthMe" first, then "AuthMeReloaded"; a plugin that is found but
		// disabled is treated as absent.
		Plugin authMePlugin = plugin.getServer().getPluginManager().getPlugin("AuthMe");
		if (authMePlugin == null) {
			authMePlugin = plugin.getServer().getPluginManager().getPlugin("AuthMeReloaded");
		}

		if (authMePlugin == null || !authMePlugin.isEnabled()) {
			plugin.getLogger().warning("AuthMe not found. CydaTix linking will require AuthMe to be installed and enabled.");
			return;
		}

		try {
			// A missing class or method throws ReflectiveOperationException. The catch then resets
			// authMeApi to null, so handles that were already assigned are never invoked.
			Class<?> apiClass = Class.forName("fr.xephi.authme.api.v3.AuthMeApi");
			Method getInstance = apiClass.getMethod("getInstance");
			authMeApi = getInstance.invoke(null);

			isAuthenticatedMethod = apiClass.getMethod("isAuthenticated", Player.class);
			isRegisteredMethod = apiClass.getMethod("isRegistered", String.class);
			checkPasswordMethod = apiClass.getMethod("checkPassword", String.class, String.class);
			forceLogoutMethod = apiClass.getMethod("forceLogout", Player.class);
			getLastLoginTimeMethod = apiClass.getMethod("getLastLoginTime", String.class);
			getLastIpMethod = apiClass.getMethod("getLastIp", String.class);
			plugin.getLogger().info("Hooked into AuthMe for external account verification.");
		} catch (ReflectiveOperationException exception) {
			plugin.getLogger().warning("AuthMe was found but CydaTix could not hook its API: " + exception.getMessage());
			authMeApi = null;
		}
	}

	/**
	 * Shared helper for the boolean queries. It returns empty when not hooked, when the handle is
	 * null, when the call throws a reflective exception, or when the result is not a Boolean; each
	 * caller turns empty into false.
	 */
	private Optional<Boolean> invokeBoolean(Method method, Object... args) {
		if (authMeApi == null || method == null) {
			return Optional.empty();
		}

		try {
			Object value = method.invoke(authMeApi, args);
			return value instanceof Boolean bool ? Optional.of(bool) : Optional.empty();
		} catch (ReflectiveOperationException exception) {
			plugin.getLogger().warning("AuthMe API call failed: " + exception.getMessage());
			return Optional.empty();
		}
	}
}
