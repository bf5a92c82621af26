// Stand-in for PermissionsEx's PermissionUser: a player's groups, prefix and suffix, saved at once.
package ru.tehkode.permissions;

import java.util.List;
import java.util.UUID;

public class PermissionUser {

	private final PermissionManager manager;
	private final String path;

	public PermissionUser(PermissionManager manager, UUID uuid) {
		this.manager = manager;
		this.path = "users." + uuid;
	}

	/** A copy; the default group when the user has none. */
	public List<String> getGroupNames() {
		List<String> groups = manager.data.getStringList(path + ".group");
		if (groups.isEmpty()) {
			groups.add(manager.getDefaultGroup());
		}
		return groups;
	}

	public boolean inGroup(String group) {
		return getGroupNames().contains(group);
	}

	public void addGroup(String group) {
		List<String> groups = manager.data.getStringList(path + ".group");
		if (!groups.contains(group)) {
			groups.add(group);
		}
		set("group", groups);
	}

	public void removeGroup(String group) {
		List<String> groups = manager.data.getStringList(path + ".group");
		groups.remove(group);
		set("group", groups);
	}

	/**
	 * The world argument is ignored, so the prefix is always global; PermissionsEx stores it for
	 * that world when one is given.
	 */
	public void setPrefix(String prefix, String world) {
		set("prefix", prefix);
	}

	public void setSuffix(String suffix, String world) {
		set("suffix", suffix);
	}

	public void save() {
		manager.save();
	}

	private void set(String key, Object value) {
		manager.data.set(path + "." + key, value);
		manager.save();
	}
}
