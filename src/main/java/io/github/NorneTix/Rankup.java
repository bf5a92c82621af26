/*
 * Runs a rank ladder on top of PermissionsEx groups and an economy: the key order under
 * config.GroupPrices defines the ladder, /rankup pays the next group's price and moves the player
 * up one group, and /prestige at the top asks for a Y/N answer in chat. The asynchronous chat
 * handler only queues confirmed UUIDs in toPrestige. The main-thread task in run() performs each
 * prestige, resetting the player to the first group, emptying their balance, raising their
 * prestige count and running configured commands. The same task redraws boards whose balance
 * changed and drops offline players. Prestige counts are read from and written back to config.yml.
 */
package io.github.NorneTix;

import com.NorneTix.BukkitUtilityCore.Utilities.PexUtility;
import com.NorneTix.BukkitUtilityCore.Utilities.PlayerUtility;
import com.NorneTix.BukkitUtilityCore.Utilities.RomanNumerals;
import com.NorneTix.BukkitUtilityCore.Utilities.StringUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import ru.tehkode.permissions.PermissionUser;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class Rankup extends JavaPlugin implements Runnable {

	/**
	 * Scheduled from onEnable every 20 ticks on the main thread, so the permission, economy and
	 * command calls for a prestige happen there rather than on the chat thread.
	 */
	public void run() {
		// Each entry is removed as it is taken, so answers queued meanwhile by the chat thread wait
		// for the next run.
		for (UUID uuid : toPrestige) {
			toPrestige.remove(uuid);
			if (!isOnline(uuid)) {
				continue;
			}

			Player player = Bukkit.getPlayer(uuid);

			PermissionUser user = PermissionsEx.getUser(player);

			// Every ladder group is removed before the first is added back, so the player ends in
			// groups.get(0) whatever mix of ladder groups they held.
			for (String group : groups) {
				user.removeGroup(group);
			}

			// A player who joined outside the ladder has no PlayerData and no board.
			if (players.containsKey(player.getUniqueId())) {
				// Puts the board back at the bottom of the ladder; groups.get(1) needs a ladder of
				// at least two groups.
				players.get(player.getUniqueId()).setCurrentRank(groups.get(0));
				players.get(player.getUniqueId()).setNextRank(groups.get(1));

				players.get(player.getUniqueId()).updateScoreboard();
			}

			PexUtility.resetPrefix(player.getUniqueId());
			// Withdraws the full current balance, leaving the player at zero.
			PlayerUtility.withdraw(player.getUniqueId(),
					PlayerUtility.getBalance(player.getUniqueId()));

			user.addGroup(groups.get(0));
			user.removeGroup(groups.get(groups.size() - 1));

			// A player with no stored count starts from 0, so a first prestige records 1.
			if (!playerPrestige.containsKey(player.getUniqueId())) {
				playerPrestige.put(player.getUniqueId(), 0);
			}

			playerPrestige.put(player.getUniqueId(),
					playerPrestige.get(player.getUniqueId()) + 1);

			// {NUMBER} takes the new count and {NUMERAL} the value RomanNumerals returns for it.
			user.setSuffix(
					prestigePrefix.replace(
							"{NUMBER}",
							playerPrestige.get(player.getUniqueId()) + "")
							.replace(
									"{NUMERAL}",
									RomanNumerals
											.getRomanNumeral(playerPrestige
													.get(player.getUniqueId()))
											+ ""), null);

			// prestigeCMDs is indexed by prestige count minus one: the first prestige runs list 0,
			// the second list 1, and counts beyond the configured lists run nothing.
			if (playerPrestige.get(player.getUniqueId()) - 1 < prestigeCMDs
					.size()) {
				for (String cmd : prestigeCMDs.get(playerPrestige.get(player
						.getUniqueId()) - 1)) {
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
							cmd.replace("{PLAYER}", player.getName()));
				}
			}

			// An empty prestigeBroadcast turns the announcement off.
			if (!prestigeBroadcast.equals("")) {
				Bukkit.broadcastMessage(prestigeBroadcast.replace("{PLAYER}",
						player.getName()).replace(
						"{NUMBER}",
						playerPrestige.get(player.getUniqueId()) + "")
						.replace(
								"{NUMERAL}",
								RomanNumerals.getRomanNumeral(playerPrestige
										.get(player.getUniqueId()))
										+ ""));
			}
		}

		// Offline players are collected first and removed after the loop, since removing from the
		// HashMap while iterating its values would throw ConcurrentModificationException.
		List<PlayerData> toRemove = new ArrayList<PlayerData>();

		for (PlayerData player : players.values()) {
			if (isOnline(player.getUUID())) {
				// The board is redrawn only when the live balance differs from the stored one, and
				// the stored copy is then updated, so an unchanged balance causes no redraw.
				if (player.getBalance() != PlayerUtility.getBalance(player
						.getUUID())) {
					player.updateScoreboard();
					player.setBalance(PlayerUtility.getBalance(player.getUUID()));
				}
			} else {
				toRemove.add(player);
			}
		}

		for (PlayerData player : toRemove) {
			players.remove(player.getUUID());
		}
	}

	/**
	 * Inner class so its handlers reach the plugin's players, groups, toConfirm and toPrestige
	 * directly; the constructor registers it with the plugin manager, so creating it once in
	 * onEnable is enough.
	 */
	public class EventListener implements Listener {

		Rankup plugin;

		public EventListener(Rankup plugin) {
			this.plugin = plugin;
			plugin.getServer().getPluginManager()
					.registerEvents(this, plugin);
		}

		@EventHandler(priority = EventPriority.HIGH)
		public void onJoinEvent(PlayerJoinEvent event) {
			Player player = event.getPlayer();

			PermissionUser user = PermissionsEx.getUser(player);

			// Existing boards are redrawn so their {ONLINE} figure reflects the join.
			for (PlayerData p : players.values()) {
				p.updateScoreboard();
			}

			// A PlayerData is created only for a player holding a ladder group; if they hold
			// several, each match replaces the entry and the last one found wins.
			for (String group : user.getGroupNames()) {
				if (user.inGroup(group)) {
					if (groups.contains(group)) {
						players.put(
								event.getPlayer().getUniqueId(),
								new PlayerData(event.getPlayer(),
										plugin));
						players.get(event.getPlayer().getUniqueId())
								.setCurrentRank(group);

						// size >= index + 2 means a group exists above this one; with 5 groups,
						// index 3 gets group 4 as next rank, while index 4 is the top and gets the
						// Prestige marker.
						if (groups.size() >= groups.indexOf(group) + 2) {
							players.get(player.getUniqueId()).setNextRank(
									groups.get(groups.indexOf(group) + 1));
						} else {
							players.get(player.getUniqueId()).setNextRank(
									"Prestige");
						}

						players.get(player.getUniqueId()).updateScoreboard();
					}
				}
			}
		}

		@EventHandler(priority = EventPriority.HIGH)
		public void onLeave(PlayerQuitEvent event) {
			// Removing the entry first keeps the quitting player out of the delayed redraw below.
			if (players.containsKey(event.getPlayer().getUniqueId())) {
				players.remove(event.getPlayer().getUniqueId());
			}

			BukkitScheduler scheduler = Bukkit.getServer()
					.getScheduler();

			// The redraw waits 20 ticks so the remaining boards read {ONLINE} after the quitting
			// player has left the online list.
			scheduler.scheduleSyncDelayedTask(plugin, new Runnable() {
				public void run() {
					for (PlayerData p : players.values()) {
						p.updateScoreboard();
					}
				}
			}, 20L);
		}

		@EventHandler(priority = EventPriority.HIGH)
		public void onChat(AsyncPlayerChatEvent event) {
			if (toConfirm.contains(event.getPlayer().getUniqueId())) {
				event.setCancelled(true);

				Player player = event.getPlayer();

				// Any message containing y or Y counts as yes, so "yes" and "maybe" both confirm
				// while "no" aborts.
				if (event.getMessage().contains("y")
						|| event.getMessage().contains("Y")) {
					toPrestige.add(player.getUniqueId());
				} else {
					player.sendMessage(ChatColor.RED
							+ "Prestige has been aborted!");
				}

				// The pending question is cleared whatever the answer, so one chat message settles
				// it.
				toConfirm.remove(event.getPlayer().getUniqueId());
			}
		}
	}

	/**
	 * Static so a prestige count can be read without the plugin instance; a player who never
	 * prestiged reports 0.
	 */
	public static int getPrestige(UUID uuid) {
		if (playerPrestige.containsKey(uuid))
			return playerPrestige.get(uuid);

		return 0;
	}
	
	public boolean isOnline(UUID player) {
		for (Player p : Bukkit.getOnlinePlayers()) {
			if (p.getUniqueId().equals(player)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Filled by the chat thread and drained by run() on the main thread; the copy-on-write list
	 * lets both touch it and lets run() remove entries while iterating its snapshot.
	 */
	List<UUID> toPrestige = new CopyOnWriteArrayList<UUID>();

	File configFile;
	FileConfiguration config;

	String header = ChatColor.DARK_GRAY + "[" + ChatColor.RED + "CWRankup"
			+ ChatColor.DARK_GRAY + "] " + ChatColor.GRAY;

	/**
	 * Prices keyed by group name, loaded from config.GroupPrices.<group>.price.
	 */
	public Map<String, Long> groupPrice = new HashMap<String, Long>();
	/**
	 * The ladder from bottom to top, in key order under config.GroupPrices; index i + 1 is the
	 * rank after i.
	 */
	public List<String> groups = new ArrayList<String>();

	/**
	 * PermissionsEx prefix of each ladder group with & colour codes converted, used by /ranks and
	 * for {RANK} in the rankup broadcast.
	 */
	Map<String, String> groupPrefix = new HashMap<String, String>();
	Map<String, String> tabPrefix = new HashMap<String, String>();
	/**
	 * Prestige count per player UUID, loaded from config.Players and written back by saveFiles.
	 */
	static Map<UUID, Integer> playerPrestige = new HashMap<UUID, Integer>();

	String broadcast;

	/**
	 * Prices show as a dollar sign with comma grouping and no decimals, e.g. 1234567 becomes
	 * $1,234,567.
	 */
	DecimalFormat format = new DecimalFormat("$###,###");

	String prestigePrefix;
	String prestigeBroadcast;

	Rankup plugin = this;

	Map<UUID, PlayerData> players = new HashMap<UUID, PlayerData>();
	/**
	 * Players who ran /prestige and whose next chat message answers the question.
	 */
	List<UUID> toConfirm = new CopyOnWriteArrayList<UUID>();

	public List<String> scoreboardData = new ArrayList<String>();
	public String scoreboardTitle;
	/**
	 * -1 disables the board for every player.
	 */
	public int scoreboardSlot;

	/**
	 * One list of console commands per prestige level, in key order under config.PrestigeData.
	 */
	List<List<String>> prestigeCMDs = new ArrayList<List<String>>();
	/**
	 * Console commands run when a player reaches the keyed group.
	 */
	Map<String, List<String>> rankupCMDS = new HashMap<String, List<String>>();

	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] args) {
		if (cmd.getName().equalsIgnoreCase("rankup")) {
			if (!(sender instanceof Player)) {
				sender.sendMessage("This command can only be run by a player.");
			} else {
				Player player = (Player) sender;
				if (player.hasPermission("rankup.rankup")) {
					boolean legit = false;
					PermissionUser user = PermissionsEx.getUser(player);
					
					// The held ladder group decides the next step; legit records that some held
					// group had a group above it, so only a player at the top or off the ladder
					// gets the final message.
					for (String group : user.getGroupNames()) {
						if (user.inGroup(group)) {
							if (groups.contains(group)) {
								// In a 4-group ladder the player at index 2 may buy index 3
								// because 4 >= 2 + 2, while at index 3 they may not.
								if (groups.size() >= groups.indexOf(group) + 2) {
									legit = true;
									// The balance must reach the next group's full price; e.g.
									// price 1000 with balance 999.5 is refused.
									if (PlayerUtility.getBalance(player
											.getUniqueId()) >= groupPrice
											.get(groups.get(groups.indexOf(group) + 1))) {
										PlayerUtility.withdraw(player.getUniqueId(),
												groupPrice.get(groups.get(groups
														.indexOf(group) + 1)));
										// The new group is added before the old one is removed,
										// and user.save() stores the change.
										user.addGroup(groups.get(groups.indexOf(group) + 1));
										user.removeGroup(group);
										user.save();
										// A player who joined outside the ladder has no
										// PlayerData and no board.
										if (players.containsKey(player.getUniqueId())) {
											players.get(player.getUniqueId())
													.setCurrentRank(
															groups.get(groups
																	.indexOf(group) + 1));
											// Strictly greater here because the player has just
											// moved to index + 1, so a rank after that needs index
											// + 2 < size.
											if (groups.size() > groups
													.indexOf(group) + 2) {
												players.get(player.getUniqueId())
														.setNextRank(
																groups.get(groups
																		.indexOf(group) + 2));
											} else {
												players.get(player.getUniqueId())
														.setNextRank(
																"Prestige");
											}

											players.get(player.getUniqueId())
													.updateScoreboard();
										}

										PexUtility
												.resetPrefix(player.getUniqueId());

										// init stores a command list for every ladder group, with
										// each command's {PLAYER} replaced by the player's name.
										for (String command : rankupCMDS
												.get(groups.get(groups
														.indexOf(group) + 1))) {
											Bukkit.dispatchCommand(Bukkit
													.getConsoleSender(),
													command.replace("{PLAYER}",
															player.getName()));
										}

										// An empty broadcast disables the announcement; {RANK}
										// takes the new group's prefix and {MONEY} its formatted
										// price.
										if (!broadcast.equals("")) {
											Bukkit.broadcastMessage(broadcast
													.replace(
															"{PLAYER}",
															player.getName())
													.replace(
															"{RANK}",
															groupPrefix
																	.get(groups
																			.get(groups
																					.indexOf(group) + 1)))
													.replace(
															"{MONEY}",
															format.format(groupPrice
																	.get(groups
																			.get(groups
																					.indexOf(group) + 1)))));
										}
									} else {
										player.sendMessage(header
												+ "You do not have: "
												+ format.format(groupPrice
														.get(groups
																.get(groups
																		.indexOf(group) + 1)))
												+ ", to upgrade to: "
												+ groups.get(groups
														.indexOf(group) + 1));
									}
								}
							}
						}
					}
					if (!legit) {
						player.sendMessage(header
								+ "You have ranked up to all of the groups!");
					}
				} else {
					player.sendMessage(header + "You do not have permission!");
				}
			}
			return true;
		} else if (cmd.getName().equalsIgnoreCase("ranks")) {
			if (!(sender instanceof Player)) {
				sender.sendMessage("This command can only be run by a player.");
			} else {
				Player player = (Player) sender;
				if (player.hasPermission("rankup.ranks")) {
					player.sendMessage(header + "List of ranks:");
					for (String group : groups) {
						player.sendMessage(ChatColor.GOLD
								+ ""
								+ (groups.indexOf(group) + 1)
								+ ". "
								+ groupPrefix.get(group)
								+ ChatColor.GOLD
								+ " : "
								+ ChatColor.GREEN
								+ format.format(groupPrice.get(group)));
					}
				} else {
					player.sendMessage(header + "You do not have permission!");
				}
			}
			return true;
		} else if (cmd.getName().equalsIgnoreCase("prestige")) {
			if (!(sender instanceof Player)) {
				sender.sendMessage("This command can only be run by a player.");
			} else {
				Player player = (Player) sender;
				if (player.hasPermission("rankup.prestige")) {
					// Only a player in the last group of the ladder may prestige.
					if (!PermissionsEx.getUser(player).inGroup(groups.get(groups.size() - 1))) {
						player.sendMessage(header + "You must rank up to "
								+ groups.get(groups.size() - 1) + " to prestige!");
						return true;
					}
					// The player is added to toConfirm only once; their next chat message, handled
					// in onChat, answers the question.
					player.sendMessage(ChatColor.GREEN
							+ "----Do You Wish To Prestige? Y / N----");
					if (!toConfirm.contains(player.getUniqueId())) {
						toConfirm.add(player.getUniqueId());
					}
				} else {
					player.sendMessage(header + "You do not have permission!");
				}
			}
			return true;
		}
		return false;
	}


	/**
	 * Listeners, settings and the repeating task start only after config.yml loads; the task first
	 * runs after 20 ticks and then every 20 ticks.
	 */
	public void onEnable() {
		// Loads The Config
		Bukkit.getConsoleSender().sendMessage(header + "Loading Please Wait....");
		configFile = new File(getDataFolder(), "config.yml");
		try {
			firstRun();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// config is non-null before loading, so a null afterwards can only mean loadYamls failed.
		config = new YamlConfiguration();
		this.loadYamls();
		// A config that cannot be read disables the plugin and is left as it is.
		if (config == null) {
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		new EventListener(this);
		init();

		Bukkit.getScheduler().scheduleSyncRepeatingTask(this, this, 20L, 20L);

		Bukkit.getConsoleSender().sendMessage(header + "Version 1.0 by PluginAuthor");
	}

	private void init() {
		broadcast = format(config.getString("config.broadcast"));

		prestigePrefix = format(config.getString("config.prestigePrefix"));
		prestigeBroadcast = format(config.getString("config.prestigeBroadcast"));

		// Each key under GroupPrices is a group name whose prefix is read from the PermissionsEx
		// group of the same name.
		if (config.getConfigurationSection("config.GroupPrices") != null) {
			for (String group : config
					.getConfigurationSection("config.GroupPrices").getKeys(
							false)) {
				rankupCMDS.put(
						group,
						StringUtility.format(config.getStringList("config.GroupPrices."
								+ group + ".CMDS")));

				groupPrice.put(group, config.getLong("config.GroupPrices."
						+ group + ".price"));

				groupPrefix.put(group,
						format(PermissionsEx.getPermissionManager().getGroup(group)
								.getPrefix()));
				groups.add(group);
			}
		}

		if (config.getConfigurationSection("config.Players") != null) {
			for (String player : config
					.getConfigurationSection("config.Players").getKeys(false)) {
				// Keys under config.Players are UUID strings; UUID.fromString throws on anything
				// else.
				playerPrestige.put(UUID.fromString(player), config
						.getInt("config.Players." + player + ".prestige"));
			}
		}

		scoreboardTitle = StringUtility.format(config
				.getString("config.Infoboard.title"));
		scoreboardData = StringUtility.format(config
				.getStringList("config.Infoboard.data"));
		// getInt returns 0 for a missing key, which selects slot 0 rather than the -1 that
		// disables the board.
		scoreboardSlot = config.getInt("config.Infoboard.scoreboardSlot");

		if (config.getConfigurationSection("config.PrestigeData") != null) {
			for (String index : config
					.getConfigurationSection("config.PrestigeData").getKeys(
							false)) {
				prestigeCMDs.add(StringUtility.format(config
						.getStringList("config.PrestigeData." + index)));
			}
		}
	}

	/**
	 * Clears config.Players and writes one prestige entry per UUID in playerPrestige, so saved
	 * counts match memory, then writes the whole config over config.yml.
	 */
	private void saveFiles() throws IOException {
		config.set("config.Players", null);

		for (UUID player : playerPrestige.keySet()) {
			config.createSection("config.Players." + player);
			config.createSection("config.Players." + player + ".prestige");
			config.set("config.Players." + player + ".prestige",
					playerPrestige.get(player));
		}

		config.save(configFile);
	}

	/**
	 * Copies the bundled config.yml only when none exists, so edits to an existing file are kept.
	 */
	private void firstRun() throws Exception {
		if (!configFile.exists()) {
			configFile.getParentFile().mkdirs();
			copy(getResource("config.yml"), configFile);
		}
	}

	/**
	 * Copies in 1024-byte chunks until read reports no more bytes; any exception is printed
	 * instead of thrown.
	 */
	private void copy(InputStream in, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On failure config becomes null, which onEnable and onDisable both check.
	 */
	private void loadYamls() {
		try {
			config.load(configFile);
		} catch (Exception e) {
			e.printStackTrace();
			config = null;
		}
	}

	public void onDisable() {
		// Skips saving when the config never loaded, so an unreadable file is not overwritten.
		if (config == null) {
			return;
		}
		try {
			saveFiles();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private String format(String message) {
		// Replaces & plus one letter or digit, in either case, with the section-sign colour code;
		// e.g. &aHi becomes §aHi.
		return message.replaceAll("(?i)&([a-z0-9])", "§$1");
	}
}
