// Stand-in for Bukkit's chat colours: the ones Rankup uses, written as a section sign and a code.
package org.bukkit;

public enum ChatColor {
	GREEN('a'), RED('c'), GOLD('6'), GRAY('7'), DARK_GRAY('8');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	public String toString() {
		return "\u00a7" + code;
	}
}
