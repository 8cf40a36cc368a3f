/*
 * Checks the tab list: within 40 ticks each player gets the configured header and a footer naming
 * server, online count and world, Ann goes into a rank team while Ben keeps his existing one, and
 * only a change such as a new dimension resends it.
 */
package dev.jalvatec.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabListTest {
	@Test
	void headerFooterOnChangeAndTeamsByRank(@TempDir Path dir) throws Exception {
		Console c = new Console(dir, "{\"tab\": {\"header\": {\"text\": \"NET\", \"bold\": true}, \"server\": \"Alpha\"},"
				+ " \"groups\": {\"admin\": {\"badge\": \"admin\"}, \"default\": {\"badge\": \"default\"}}}");
		c.server.getScoreboard().addPlayerToTeam("Ben", c.server.getScoreboard().addPlayerTeam("red"));
		c.run("join Ann", "join Ben");
		String footer = " | \\nСервер: Alpha · s1   Онлайн: 2   Мир: ";
		assertEquals(List.of("[all] team vzc_01_default: Ann", "[Ann] tab list: NET" + footer + "Обычный мир\\n",
				"[Ben] tab list: NET" + footer + "Обычный мир\\n"), c.ticks(40));
		// Nothing changed, so nothing is resent.
		assertEquals(List.of(), c.ticks(40));
		c.run("move Ann 0 0 0 the_nether");
		assertEquals(List.of("[Ann] tab list: NET" + footer + "Незер\\n"), c.ticks(40));
	}
}
