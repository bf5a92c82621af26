/*
 * Each test gets an empty temporary folder with a new Server in it, and System.out and System.err
 * are captured in one buffer. The helper type() feeds console lines, then runs scheduler ticks,
 * and returns only the output of that call. The assertions check that text together with balances
 * from PlayerUtility, groups from PermissionsEx users and YAML files reloaded from the folder.
 * start() must run before any type() call, and restoreOut() puts the original streams back after
 * each test.
 */
package io.github.NorneTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.NorneTix.BukkitUtilityCore.Utilities.PlayerUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.tehkode.permissions.bukkit.PermissionsEx;

/**
 * Drives the plug-in through the stand-in server as its console would. Balances and prestige counts
 * live on between tests, so each test has players of its own.
 */
public class RankupTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PrintStream stdout = System.out;
	private final PrintStream stderr = System.err;
	/**
	 * Collects all console output; type() resets it so that each call returns only its own text.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;

	@Before
	public void start() throws Exception {
		// Autoflush puts each println into the buffer at once, and UTF-8 keeps the § colour codes
		// intact when type() decodes it.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		System.setErr(System.out);
		server = new Server(folder.getRoot());
	}

	@After
	public void restoreOut() {
		System.setOut(stdout);
		System.setErr(stderr);
	}

	/** Types console lines, then lets ticks pass; returns what the server showed. */
	private String type(int ticks, String... lines) throws Exception {
		out.reset();
		for (String line : lines) {
			// A line that starts with an online player's name becomes that player's command (after
			// a slash) or chat; any other line is a console command.
			server.line(line);
		}
		// Ticks run only after all lines, so tasks that the lines scheduled or affected get their
		// turn; with 0 ticks no task runs.
		for (int i = 0; i < ticks; i++) {
			server.getScheduler().tick();
		}
		return out.toString("UTF-8");
	}

	private UUID uuid(String name) {
		// Offline-mode ids come from the name alone, so a new Player gives the same id as the one
		// that is online.
		return new Player(name).getUniqueId();
	}

	private List<String> groups(String name) {
		return PermissionsEx.getUser(new Player(name)).getGroupNames();
	}

	private FileConfiguration file(String path) throws Exception {
		FileConfiguration config = new YamlConfiguration();
		config.load(new File(folder.getRoot(), path));
		return config;
	}

	@Test
	public void enableCopiesConfigAndReadsTheLadderInOrder() throws Exception {
		Rankup plugin = (Rankup) server.plugin;
		assertEquals(5000, file("plugins/Rankup/config.yml").getLong("config.GroupPrices.VIP.price"));
		// The order follows the config file, because sections keep their keys in file order.
		assertEquals(Arrays.asList("Member", "VIP", "Elite"), plugin.groups);
		assertEquals("§a[VIP]", plugin.groupPrefix.get("VIP"));
		assertEquals(Long.valueOf(25000), plugin.groupPrice.get("Elite"));

		// A config that cannot be read disables the plug-in and is kept as it is.
		File broken = new File(folder.newFolder("broken"), "plugins/Rankup/config.yml");
		broken.getParentFile().mkdirs();
		Files.write(broken.toPath(), "config: [\n".getBytes("UTF-8"));
		server = new Server(new File(folder.getRoot(), "broken"));
		// The disabled plug-in's commands fall through to the server's own reply, which is printed
		// as Olly's message.
		assertTrue(type(0, "join Olly", "op Olly", "Olly /ranks", "stop").contains("[Olly] Unknown command\n"));
		// The "stop" above has already run any shutdown save, so this shows that the unreadable
		// file was not rewritten.
		assertEquals("config: [\n", new String(Files.readAllBytes(broken.toPath()), "UTF-8"));
	}

	@Test
	public void joinShowsTheBoard() throws Exception {
		// The scores 6 to 1 order the lines from top to bottom; Needed is the VIP price of 5,000
		// less a balance of 0.
		assertTrue(type(0, "join Ann").contains("[board Ann] §c§lRankup: §7Ann=6, Rank Member=5, "
				+ "Next VIP=4, Online 1=3, Money $0=2, Needed $5,000=1\n"));
	}

	@Test
	public void rankupBuysTheNextGroup() throws Exception {
		// Commands need op, because only operators pass hasPermission; 6000 buys VIP at 5000 and
		// leaves 1000.
		String shown = type(0, "join Ben", "op Ben", "eco give Ben 6000", "Ben /rankup");
		assertEquals(1000, PlayerUtility.getBalance(uuid("Ben")), 0);
		assertEquals(Collections.singletonList("VIP"), groups("Ben"));
		assertTrue(shown.contains("Rank VIP=5, Next Elite=4, Online 1=3, Money $1,000=2, Needed $24,000=1"));
		// The console command goes through Bukkit.dispatchCommand, which prints this line before
		// it runs the command.
		assertTrue(shown.contains("CONSOLE issued server command: /say Ben is now a VIP\n"));
		assertTrue(shown.contains("[broadcast] §eBen §7ranked up to §a[VIP] §7for §a$5,000\n"));

		// A player who joined outside the ladder and was then put on it has no board.
		PermissionsEx.getUser(new Player("Lee")).addGroup("Guest");
		type(0, "join Lee", "op Lee", "eco give Lee 6000");
		PermissionsEx.getUser(new Player("Lee")).addGroup("Member");
		assertTrue(type(0, "Lee /rankup").contains("CONSOLE issued server command: /say Lee is now a VIP\n"));
	}

	@Test
	public void ranksListsTheLadder() throws Exception {
		assertTrue(type(0, "join Cat", "op Cat", "Cat /ranks").contains("[Cat] §61. §7[Member]§6 : §a$0\n"
				+ "[Cat] §62. §a[VIP]§6 : §a$5,000\n[Cat] §63. §6[Elite]§6 : §a$25,000\n"));
	}

	@Test
	public void prestigeStartsOverOnTheNextTaskRun() throws Exception {
		assertTrue(type(0, "join Dan", "op Dan", "Dan /prestige").contains("You must rank up to Elite to prestige!\n"));
		assertTrue(type(20, "Dan y").contains("[broadcast] <Dan> y\n"));
		type(20, "eco give Dan 30000", "Dan /rankup", "Dan /rankup", "Dan /prestige");
		// The answer is taken and its chat cancelled, so it is not broadcast, but nothing changes
		// until the task runs.
		assertFalse(type(0, "Dan yes").contains("<Dan>"));
		// These 20 ticks let the plug-in's task carry out the prestige.
		String shown = type(20);
		assertEquals(Collections.singletonList("Member"), groups("Dan"));
		assertEquals(0, PlayerUtility.getBalance(uuid("Dan")), 0);
		assertEquals(1, Rankup.getPrestige(uuid("Dan")));
		// PermissionUser writes permissions.yml on every change, so the suffix is on disk before
		// any stop.
		assertEquals(" §d[PI]", file("plugins/PermissionsEx/permissions.yml").getString("users." + uuid("Dan") + ".suffix"));
		assertTrue(shown.contains("CONSOLE issued server command: /say Dan starts over at prestige 1\n"));
		assertTrue(shown.contains("[broadcast] §eDan §dhas prestiged to 1!\n"));
		assertTrue(shown.contains("Rank Member=5, Next VIP=4, Online 1=3, Money $0=2"));

		// A player who joined outside the ladder and was then put on it has no board.
		PermissionsEx.getUser(new Player("Mia")).addGroup("Guest");
		type(0, "join Mia", "op Mia");
		PermissionsEx.getUser(new Player("Mia")).addGroup("Elite");
		type(20, "Mia /prestige", "Mia y");
		// Prestige replaces Elite with Member and leaves the unrelated Guest group in place.
		assertEquals(Arrays.asList("Guest", "Member"), groups("Mia"));
		assertEquals(1, Rankup.getPrestige(uuid("Mia")));
	}

	@Test
	public void quitDropsTheDataAndRedrawsTheOthers20TicksLater() throws Exception {
		type(0, "join Fay", "join Gus", "quit Gus");
		// After 19 ticks the remaining player is not yet redrawn; the 20th tick below does that.
		assertFalse(type(19).contains("[board Fay]"));
		assertFalse(((Rankup) server.plugin).players.containsKey(uuid("Gus")));
		assertTrue(type(1).contains("[board Fay] §c§lRankup: §7Fay=6, Rank Member=5, Next VIP=4, Online 1=3"));
	}

	@Test
	public void theTaskRedrawsABoardWhenTheBalanceChanges() throws Exception {
		type(0, "join Hal");
		assertFalse(type(20).contains("[board Hal]"));
		assertTrue(type(20, "eco give Hal 100").contains("[board Hal] §c§lRankup: §7Hal=6, Rank Member=5, "
				+ "Next VIP=4, Online 1=3, Money $100=2, Needed $4,900=1\n"));
	}

	@Test
	public void prestigeCountsAreSavedOnStopAndReadOnStart() throws Exception {
		type(20, "join Eve", "op Eve", "eco give Eve 30000", "Eve /rankup", "Eve /rankup", "Eve /prestige", "Eve y");
		// Stop reaches the plug-in's onDisable through disablePlugin; the count must be on disk
		// after that.
		type(0, "stop");
		assertEquals(1, file("plugins/Rankup/config.yml").getInt("config.Players." + uuid("Eve") + ".prestige"));
		// Emptying the static map makes the next check depend on the file alone.
		Rankup.playerPrestige.clear();
		server = new Server(folder.getRoot());
		assertEquals(1, Rankup.getPrestige(uuid("Eve")));
		assertEquals(0, Rankup.getPrestige(uuid("Nobody")));
	}

	@Test
	public void rankupRefusesWithoutTheMoneyAndAtTheLastGroup() throws Exception {
		type(0, "join Ivy", "op Ivy");
		assertTrue(type(0, "Ivy /rankup").contains("You do not have: $5,000, to upgrade to: VIP\n"));
		assertEquals(Collections.singletonList("Member"), groups("Ivy"));
		String top = type(0, "eco give Ivy 30000", "Ivy /rankup", "Ivy /rankup");
		// At the last group there is no next group, so Next shows Prestige and Needed shows $0.
		assertTrue(top.contains("Rank Elite=5, Next Prestige=4, Online 1=3, Money $0=2, Needed $0=1"));
		assertTrue(type(0, "Ivy /rankup").contains("You have ranked up to all of the groups!\n"));
		assertEquals(Collections.singletonList("Elite"), groups("Ivy"));
	}

	@Test
	public void commandsNeedThePermissionAndAPlayer() throws Exception {
		String shown = type(0, "join Jay", "Jay /rankup", "Jay /ranks", "Jay /prestige", "rankup", "ranks", "prestige");
		// Three refusals split the text into four parts; the -1 keeps an empty last part.
		assertEquals(4, shown.split("You do not have permission!\n", -1).length);
		assertEquals(4, shown.split("This command can only be run by a player.\n", -1).length);
		assertTrue(type(0, "Jay y").contains("[broadcast] <Jay> y\n"));
	}

	@Test
	public void aPrestigeAnswerWithoutAYAborts() throws Exception {
		// "no" contains no y, so the prestige is aborted, yet the answer is still swallowed
		// instead of being broadcast.
		String shown = type(20, "join Kim", "op Kim", "eco give Kim 30000", "Kim /rankup", "Kim /rankup", "Kim /prestige", "Kim no");
		assertTrue(shown.contains("[Kim] §cPrestige has been aborted!\n"));
		assertFalse(shown.contains("<Kim>"));
		assertEquals(0, Rankup.getPrestige(uuid("Kim")));
		assertTrue(type(0, "Kim yes").contains("[broadcast] <Kim> yes\n"));
	}
}
