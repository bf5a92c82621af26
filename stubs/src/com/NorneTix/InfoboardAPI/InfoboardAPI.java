// Stand-in for the InfoboardAPI plug-in: a player's sidebar, printed on the console when it is set.
package com.NorneTix.InfoboardAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;

public class InfoboardAPI {

	private final UUID uuid;

	private InfoboardAPI(UUID uuid) {
		this.uuid = uuid;
	}

	public static InfoboardAPI getPlayer(UUID uuid) {
		return new InfoboardAPI(uuid);
	}

	/** Replaces the board: one line "[board NAME] TITLE: text=score, ...", highest score first. */
	public void setData(int slot, String title, Map<String, Integer> lines) {
		List<Map.Entry<String, Integer>> sorted = new ArrayList<Map.Entry<String, Integer>>(lines.entrySet());
		sorted.sort((a, b) -> b.getValue() - a.getValue());
		StringBuilder board = new StringBuilder();
		for (Map.Entry<String, Integer> line : sorted) {
			board.append(board.length() == 0 ? "" : ", ").append(line.getKey()).append('=').append(line.getValue());
		}
		System.out.println("[board " + Bukkit.getPlayer(uuid).getName() + "] " + title + ": " + board);
	}
}
