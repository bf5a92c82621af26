// Stand-in for Bukkit's PluginManager: calls the registered @EventHandler methods of an event's class.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

	private final List<Listener> listeners = new ArrayList<Listener>();

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.add(listener);
	}

	/** Calls onDisable once and drops the listeners; a disabled plug-in's commands are unknown. */
	public void disablePlugin(JavaPlugin plugin) {
		if (plugin.enabled) {
			plugin.enabled = false;
			plugin.onDisable();
			listeners.clear();
		}
	}

	public void callEvent(Object event) {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class)
						&& method.getParameterTypes()[0] == event.getClass()) {
					try {
						method.invoke(listener, event);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}
}
