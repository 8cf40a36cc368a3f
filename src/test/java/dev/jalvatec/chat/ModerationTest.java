/*
 * Checks mute, warn, kick and ban against a ModerationApi started in this JVM on port 18089, with
 * one server and one site shared by every test. Most answers return from the site as tasks, so
 * tests wait for them with until rather than reading run's output. Root gets op level 3 and
 * leaves, so immunity is checked for an offline player as well.
 */
package dev.jalvatec.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import moderation.ModerationApi;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModerationTest {
	@TempDir
	static Path dir;
	static ModerationApi api;
	static Console c;

	@BeforeAll
	static void start() throws Exception {
		// The names the site knows; Nobody is left out so lookups of it fail.
		api = ModerationApi.start(18089, "test-token", List.of("Ann", "Ben", "Cat", "Dot", "Eve", "Boss", "Root", "Mod"), List.of());
		c = new Console(dir, "{\"cooldownSeconds\": 0, \"repeatSeconds\": 0}");
		// Mod has op level 2, which may mute, warn and kick; Boss and Root have 3, which bans need
		// and which makes them immune.
		c.run("join Root op=3", "leave Root", "join Mod op=2", "join Boss op=3", "join Ann", "join Ben", "join Cat", "join Dot", "join Eve");
	}

	@AfterAll
	static void stop() {
		api.stop();
	}

	/** What another server or the site does behind this server's back. */
	static void site(String path, String login, String type) {
		JsonObject body = new JsonObject();
		body.addProperty("login", login);
		body.addProperty("type", type);
		body.addProperty("duration", "1h");
		body.addProperty("reason", "flood");
		body.addProperty("actor", "site");
		// Posts straight to the site and prints its answer code, such as "site 201", so a test can
		// wait for it.
		Moderation.call(c.server, path, body, (code, json) -> c.server.print("site " + code));
	}

	@Test
	void muteBlocksChatAndTalkCommandsUntilUnmute() throws Exception {
		// Ann has no op level, so /mute is not even offered to her.
		assertEquals(List.of("[Ann] Unknown command"), c.run("Ann: /mute Ben"));
		c.run("Mod: /mute Ann 30m spam");
		assertTrue(c.until("замучен").contains("[Ben] \\uE003 Игрок Ann замучен на 30м игроком Mod по причине spam"));
		String blocked = "[Ann] \\uE005 Вы не можете писать в чат: мут ещё 30м. Причина: spam";
		assertEquals(List.of(blocked), c.run("Ann: hello"));
		// A mute blocks /tell with the same refusal as chat.
		assertEquals(List.of(blocked), c.run("Ann: /tell Ben hi"));
		c.run("Mod: /unmute Ann");
		assertTrue(c.until("размучен").contains("[Ann] \\uE003 Игрок Ann размучен игроком Mod"));
		assertTrue(c.run("Ann: free").contains("[Ann] \\uE001 [s1] \\uE100 Ann » free"));
		c.run("Mod: /unmute Ann");
		assertTrue(c.until("не замучен").contains("[Mod] Этот игрок не замучен"));
	}

	@Test
	void muteForeverAndSyncNotices() throws Exception {
		c.run("/mute Ben");
		assertTrue(c.until("замучен").contains("[console] \\uE003 Игрок Ben замучен игроком Server"));
		assertEquals(List.of("[Ben] \\uE005 Вы не можете писать в чат: мут навсегда"), c.run("Ben: hi"));
		site("/internal/punishments", "Cat", "mute");
		c.until("site 201");
		// Ticks to one before the next multiple of 1200 so the periodic sync runs inside the
		// following until: at tick 250 it runs 949 ticks to reach 1199, and until's first tick
		// reaches 1200.
		c.ticks(1199 - c.server.getTickCount() % 1200);
		assertTrue(c.until("выдан").contains("[Cat] \\uE003 Вам выдан мут на 1ч. Причина: flood"));
		site("/internal/punishments/unmute", "Cat", null);
		c.until("site 200");
		// /chatmod sync fetches the site's unmute at once instead of waiting for the period.
		c.run("/chatmod sync");
		assertTrue(c.until("снят").contains("[Cat] \\uE003 С вас снят мут"));
		c.run("/unmute Ben");
		c.until("размучен");
	}

	@Test
	void thirdWarnAutoMutesAndHistoryShowsIt() throws Exception {
		// The third warn within 30 days makes the site add a one-day mute issued by site, which
		// /history lists first of four entries, marked as in effect.
		c.run("Mod: /warn Dot a", "Mod: /warn Dot b");
		c.until("2/3");
		c.run("Mod: /warn Dot c");
		List<String> out = c.until("автоматически");
		assertTrue(out.contains("[Dot] \\uE003 Игрок Dot предупреждён игроком Mod по причине c (3/3 за 30 дней)"), out.toString());
		assertTrue(out.contains("[Dot] \\uE003 Игрок Dot автоматически замучен на 1д: 3 предупреждения за 30 дней"), out.toString());
		c.run("Mod: /history Dot");
		out = c.until("История");
		assertTrue(out.contains("[Mod] История наказаний Dot (последние 4):"), out.toString());
		assertTrue(out.get(out.indexOf("[Mod] История наказаний Dot (последние 4):") + 1).matches(
				"\\[Mod]  \\S+ \\S+ Мут до \\S+ \\S+ \\(site\\): 3 предупреждения за 30 дней \\[действует]"), out.toString());
	}

	@Test
	void kickOnlineOnly() throws Exception {
		assertEquals(List.of("[Mod] Игрок Nobody не в сети"), c.run("Mod: /kick Nobody"));
		List<String> out = c.run("Mod: /kick Eve flood");
		assertTrue(out.contains("[Eve] disconnected: Вы кикнуты!\\nВыдал: Mod\\nПричина: flood"), out.toString());
		assertTrue(out.contains("[Mod] \\uE003 Игрок Eve кикнут игроком Mod по причине flood"), out.toString());
		assertTrue(c.ticks(1).contains("Eve left the game"));
	}

	@Test
	void bansCheckTermFirstAndKeepVanillaTreeForOps() throws Exception {
		assertEquals(List.of("[Mod] Unknown command"), c.run("Mod: /ban Ben"));
		// A malformed term is refused locally before anything goes to the site.
		assertEquals(List.of("[Boss] Срок: 30m, 2h, 7d, 1w или вместе (1d12h), не больше года"), c.run("Boss: /tempban Ann 5x"));
		c.run("Boss: /tempban Ann 2d cheats");
		assertTrue(c.until("забанен").contains("[Ann] \\uE003 Игрок Ann забанен игроком Boss на 2d по причине cheats"));
		// 400d has a valid form, so it reaches the site, which rejects it for exceeding a year.
		c.run("Boss: /tempban Ann 400d");
		assertTrue(c.until("Неверные").contains("[Boss] Неверные данные: Неверный срок: 400d (30m, 2h, 7d, 1w, 1d12h; не больше года)"));
		c.run("/ban Nobody");
		assertTrue(c.until("сайте").contains("[console] Игрок не найден на сайте"));
		// Ops keep the vanilla /ban tree, whose selector finds no player here.
		assertEquals(List.of("[Boss] No player was found"), c.run("Boss: /ban @p"));
	}

	@Test
	void immuneOnlineAndOffline() {
		assertEquals(List.of("[Mod] Этот игрок не может быть замучен"), c.run("Mod: /mute Boss"));
		assertEquals(List.of("[Mod] Этот игрок не может быть предупреждён"), c.run("Mod: /warn Root x"));
	}

	@Test
	void restartWarningsInMinutesThenSeconds() {
		// 90 seconds is announced in whole minutes with a chat line, long title and bell; 3
		// seconds gets a short title and a higher-pitched hat sound with no chat line.
		List<String> out = c.run("/chatmod restart 90");
		assertTrue(out.containsAll(List.of("[Ann] \\uE004 До перезагрузки сервера: 1 минута", "[Ann] title times: 10/60/20",
				"[Ann] subtitle: до перезагрузки сервера", "[Ann] title: 1 минута", "[Ann] sound: minecraft:block.note_block.bell pitch 1.0")), out.toString());
		out = c.run("/chatmod restart 3");
		assertTrue(out.containsAll(List.of("[Ann] title times: 0/25/0", "[Ann] title: 3 секунды",
				"[Ann] sound: minecraft:block.note_block.hat pitch 1.5")), out.toString());
		assertTrue(out.stream().noneMatch(l -> l.contains("До перезагрузки")));
		assertEquals(0xFF5555, c.server.lastSent.get("Ann").getStyle().getColor().getValue());
	}
}
