// Stand-in for the Bukkit server: loads the plug-in of plugin.yml, ticks 20 times a second and runs
// a console whose lines join, quit and op players, type their commands and chat (see README.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import com.NorneTix.BukkitUtilityCore.Utilities.PlayerUtility;

public class Server {

	final File folder;
	final Map<String, Player> online = new LinkedHashMap<String, Player>();
	public final Set<String> ops = new HashSet<String>();
	final CommandSender console = System.out::println;
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	public final JavaPlugin plugin;
	private final Set<String> commands;
	boolean running = true;

	/** Loads the plug-in named by plugin.yml with its folder in plugins/ and enables it. */
	@SuppressWarnings("unchecked")
	public Server(File folder) throws Exception {
		this.folder = folder;
		// Each new Server replaces the one that the static Bukkit calls reach, whereas Bukkit
		// refuses to set its server a second time.
		Bukkit.server = this;
		Map<String, Object> description = new Yaml().load(
				getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).newInstance();
		plugin.dataFolder = new File(folder, "plugins/" + description.get("name"));
		commands = ((Map<String, Object>) description.get("commands")).keySet();
		plugin.enabled = true;
		plugin.onEnable();
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	/** A typed console line: a player's command or chat when it starts with an online name. */
	public void line(String line) {
		String[] words = line.trim().split(" ", 2);
		Player player = online.get(words[0]);
		if (player == null) {
			run(console, line);
		} else if (words.length > 1 && words[1].startsWith("/")) {
			Bukkit.dispatchCommand(player, words[1].substring(1));
		} else {
			AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, words.length > 1 ? words[1] : "");
			pluginManager.callEvent(chat);
			if (!chat.isCancelled()) {
				Bukkit.broadcastMessage("<" + player.getName() + "> " + chat.getMessage());
			}
		}
	}

	void run(CommandSender sender, String line) {
		line = line.trim();
		String[] words = line.split(" +");
		String name = words.length > 1 ? words[1] : "";
		// The commands of a disabled plug-in skip this branch and end in the "Unknown command"
		// reply; Bukkit still routes them to the plug-in's command, which refuses by throwing a
		// CommandException.
		if (plugin.enabled && commands.contains(words[0].toLowerCase())) {
			plugin.onCommand(sender, new Command(words[0].toLowerCase()), words[0],
					Arrays.copyOfRange(words, 1, words.length));
		} else if (words[0].equals("join") && !online.containsKey(name)) {
			online.put(name, new Player(name));
			pluginManager.callEvent(new PlayerJoinEvent(online.get(name)));
		} else if (words[0].equals("quit") && online.containsKey(name)) {
			pluginManager.callEvent(new PlayerQuitEvent(online.get(name)));
			online.remove(name);
		} else if (words[0].equals("op") && words.length == 2) {
			ops.add(name);
		} else if (line.startsWith("eco give ") && words.length == 4) {
			PlayerUtility.deposit(new Player(words[2]).getUniqueId(), Double.parseDouble(words[3]));
		} else if (words[0].equals("say")) {
			Bukkit.broadcastMessage("[Server] " + line.substring(3).trim());
		} else if (line.equals("stop")) {
			pluginManager.disablePlugin(plugin);
			running = false;
		} else {
			sender.sendMessage("Unknown command");
		}
	}

	/** Starts the server in the folder given (default: this one) and reads console lines. */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File(args.length > 0 ? args[0] : "."));
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					lines.add(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		long nextTick = System.currentTimeMillis() + 50;
		while (server.running) {
			String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()),
					TimeUnit.MILLISECONDS);
			try {
				if (line != null) {
					server.line(line);
				} else {
					server.scheduler.tick();
					nextTick += 50;
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
