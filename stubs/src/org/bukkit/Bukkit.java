// Stand-in for the Bukkit server API: the static calls Rankup makes, handed to the running Server.
package org.bukkit;

import java.io.File;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

	static Server server;

	public static Server getServer() {
		return server;
	}

	public static Player getPlayer(UUID uuid) {
		for (Player player : getOnlinePlayers()) {
			if (player.getUniqueId().equals(uuid)) {
				return player;
			}
		}
		return null;
	}

	public static Player[] getOnlinePlayers() {
		return server.online.values().toArray(new Player[0]);
	}

	public static CommandSender getConsoleSender() {
		return server.console;
	}

	public static void dispatchCommand(CommandSender sender, String line) {
		System.out.println((sender instanceof Player ? ((Player) sender).getName() : "CONSOLE")
				+ " issued server command: /" + line);
		server.run(sender, line);
	}

	/**
	 * This only prints the message once; Bukkit's version sends it to each online player allowed
	 * to see broadcasts and returns how many got it.
	 */
	public static void broadcastMessage(String message) {
		System.out.println("[broadcast] " + message);
	}

	public static BukkitScheduler getScheduler() {
		return server.getScheduler();
	}

	public static File getWorldContainer() {
		return server.folder;
	}
}
