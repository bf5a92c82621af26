// Stand-in for BukkitUtilityCore's PexUtility.
package com.NorneTix.BukkitUtilityCore.Utilities;

import java.util.UUID;

import org.bukkit.Bukkit;

import ru.tehkode.permissions.bukkit.PermissionsEx;

public class PexUtility {

	/** Clears the online player's own prefix, so that the prefix of their group shows. */
	public static void resetPrefix(UUID uuid) {
		PermissionsEx.getUser(Bukkit.getPlayer(uuid)).setPrefix(null, null);
	}
}
