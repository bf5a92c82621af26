// Stand-in for BukkitUtilityCore's PlayerUtility: balances kept in memory, online checks.
package com.NorneTix.BukkitUtilityCore.Utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;

public class PlayerUtility {

	private static final Map<UUID, Double> balances = new HashMap<UUID, Double>();

	public static double getBalance(UUID uuid) {
		return balances.getOrDefault(uuid, 0.0);
	}

	public static void withdraw(UUID uuid, double amount) {
		balances.put(uuid, getBalance(uuid) - amount);
	}

	public static void deposit(UUID uuid, double amount) {
		balances.put(uuid, getBalance(uuid) + amount);
	}

	public static boolean isOnline(UUID uuid) {
		return Bukkit.getPlayer(uuid) != null;
	}
}
