// Stand-in for PermissionsEx's PermissionGroup.
package ru.tehkode.permissions;

public class PermissionGroup {

	private final PermissionManager manager;
	private final String name;

	PermissionGroup(PermissionManager manager, String name) {
		this.manager = manager;
		this.name = name;
	}

	public String getPrefix() {
		String prefix = manager.data.getString("groups." + name + ".prefix");
		return prefix == null ? "" : prefix;
	}
}
