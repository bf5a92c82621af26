/*
 * Holds one player's name, UUID, last seen balance and current and next ladder ranks, and renders
 * the plugin's configured scoreboard lines for that player into an Infoboard map. The constructor
 * sends a first board before any rank is set, so rank placeholders show the single-space defaults
 * and money needed shows zero. Callers then set the ranks and call updateScoreboard, which
 * rebuilds every line with live values. A scoreboard slot of -1 turns the board off.
 */
package io.github.NorneTix;

import com.NorneTix.BukkitUtilityCore.Utilities.PlayerUtility;
import com.NorneTix.BukkitUtilityCore.Utilities.StringUtility;
import com.NorneTix.InfoboardAPI.InfoboardAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlayerData {

	Rankup plugin;

	private String name;
	private UUID uuid;
	/**
	 * Last balance copied in by the Rankup task, which compares it with the live balance to decide
	 * when to redraw.
	 */
	private double balance = 0;
	/**
	 * Single space until set; these two values fill {RANK} and {NEXTRANK}.
	 */
	private String currentRank = " ";
	private String nextRankName = " ";

	public PlayerData(Player player, Rankup plugin) {
		name = player.getName();
		uuid = player.getUniqueId();
		this.plugin = plugin;

		// Keys are the rendered line texts and values their scores, so two lines that render to
		// the same text collapse into one entry and the later score wins.
		Map<String, Integer> data = new HashMap<String, Integer>();

		for (String line : plugin.scoreboardData) {
			// Text before the first colon is the line and the second piece is its score, so every
			// configured line needs a colon followed by an integer.
			String[] split = line.split(":");

			data.put(
					StringUtility
							.trim(split[0]
									.replace("{PLAYER}",
											Bukkit.getPlayer(uuid).getName())
									.replace("{RANK}", currentRank)
									.replace("{NEXTRANK}", nextRankName)
									.replace("{ONLINE}",
											Bukkit.getOnlinePlayers().length
													+ "")
									.replace("{MONEY}",
											StringUtility
													.formatMoney((long) PlayerUtility
															.getBalance(getUUID())))
									.replace("{MONEYNEEDED}",
											StringUtility.formatMoney(0.0)), 16),
					Integer.parseInt(split[1]));
		}

		// A slot of -1 from the config disables the board, so nothing is sent.
		if (plugin.scoreboardSlot != -1) {
			InfoboardAPI.getPlayer(uuid).setData(plugin.scoreboardSlot,
					plugin.scoreboardTitle, data);
		}
	}

	/**
	 * Price of the next rank minus the balance cut to whole units, floored at zero; for example
	 * price 5000 and balance 3200.75 gives 5000 - 3200 = 1800. The Prestige marker has no price
	 * entry, so it counts as 0 and the result is 0.
	 */
	private long getMoneyNeeded() {
		long money = (long) PlayerUtility.getBalance(getUUID());
		long price;

		if (!nextRankName.equals("Prestige")) {
			price = plugin.groupPrice.get(nextRankName);
		} else {
			price = 0;
		}

		long needed = price - money;
		if (needed < 0) {
			needed = 0;
		}

		return needed;
	}

	public String getName() {
		return name;
	}

	public UUID getUUID() {
		return uuid;
	}

	public void setNextRank(String rank) {
		nextRankName = rank;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public void setCurrentRank(String rank) {
		currentRank = rank;
	}

	/**
	 * Returns early for offline players because the rendering below looks the player up through
	 * Bukkit.getPlayer.
	 */
	public void updateScoreboard() {
		if (!PlayerUtility.isOnline(uuid)) {
			return;
		}
		
		if (plugin.scoreboardSlot == -1) {
			return;
		}

		Map<String, Integer> data = new HashMap<String, Integer>();

		for (String line : plugin.scoreboardData) {
			String[] split = line.split(":");

			// Same rendering as the constructor, except that {MONEYNEEDED} now uses the real
			// remaining price.
			data.put(
					StringUtility
							.trim(split[0]
									.replace("{PLAYER}",
											Bukkit.getPlayer(uuid).getName())
									.replace("{RANK}", currentRank)
									.replace("{NEXTRANK}", nextRankName)
									.replace("{ONLINE}",
											Bukkit.getOnlinePlayers().length
													+ "")
									.replace("{MONEY}",
											StringUtility
													.formatMoney((long) PlayerUtility
															.getBalance(getUUID())))
									.replace("{MONEYNEEDED}",
											StringUtility
													.formatMoney(getMoneyNeeded())),
							16), Integer.parseInt(split[1]));
		}

		InfoboardAPI.getPlayer(uuid).setData(plugin.scoreboardSlot,
				plugin.scoreboardTitle, data);
	}
}
