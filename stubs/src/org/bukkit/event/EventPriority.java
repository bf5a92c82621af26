// Stand-in for Bukkit's EventPriority; the stand-in server has one listener and keeps no order.
package org.bukkit.event;

public enum EventPriority {
	HIGH
}
