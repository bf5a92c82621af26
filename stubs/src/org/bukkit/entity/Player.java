// Stand-in for Bukkit's Player: an offline-mode player of the stand-in server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

	private final String name;

	public Player(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message);
	}

	/** Nodes are not declared by the plug-in, so only operators have them. */
	public boolean hasPermission(String node) {
		return Bukkit.getServer().ops.contains(name);
	}
}
