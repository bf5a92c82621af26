// Stand-in for PermissionsEx's PermissionManager: plugins/PermissionsEx/permissions.yml in the
// server folder, made from the bundled permissions.yml on first use.
package ru.tehkode.permissions;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class PermissionManager {

	private final File file = new File(Bukkit.getWorldContainer(), "plugins/PermissionsEx/permissions.yml");
	final FileConfiguration data = new YamlConfiguration();

	/**
	 * Each new instance loads the file again and, if the file is missing, copies a permissions.yml
	 * from the class path; real PermissionsEx builds one manager when the plug-in starts.
	 */
	public PermissionManager() {
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				Files.copy(getClass().getClassLoader().getResourceAsStream("permissions.yml"), file.toPath());
			}
			data.load(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public PermissionGroup getGroup(String name) {
		return new PermissionGroup(this, name);
	}

	String getDefaultGroup() {
		for (String group : data.getConfigurationSection("groups").getKeys(false)) {
			if ("true".equals(data.getString("groups." + group + ".default"))) {
				return group;
			}
		}
		return null;
	}

	void save() {
		try {
			data.save(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
