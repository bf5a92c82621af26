// Stand-in for the PermissionsEx plug-in: users and groups of the server's permissions.yml.
package ru.tehkode.permissions.bukkit;

import org.bukkit.entity.Player;

import ru.tehkode.permissions.PermissionManager;
import ru.tehkode.permissions.PermissionUser;

public class PermissionsEx {

	/** Read from the file at each call; every change is written back at once. */
	public static PermissionManager getPermissionManager() {
		return new PermissionManager();
	}

	public static PermissionUser getUser(Player player) {
		return new PermissionUser(getPermissionManager(), player.getUniqueId());
	}
}
