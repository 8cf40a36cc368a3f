/*
 * Checks /voteday and /votesun: each is refused when day or clear weather already holds, one vote
 * runs at a time, a player may switch sides, a tie after the run passes, and a passed vote starts
 * a cooldown.
 */
package dev.jalvatec.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoteTest {
	@Test
	void votesRefusedSwitchedTiedAndApplied(@TempDir Path dir) throws Exception {
		Console c = new Console(dir, null);
		c.run("join Ann", "join Ben");
		assertEquals(List.of("[Ann] \\uE005 Сейчас и так день"), c.run("Ann: /voteday"));
		assertEquals(List.of("[Ann] \\uE005 Дождя нет"), c.run("Ann: /votesun"));
		assertEquals(List.of("[Ann] \\uE005 Сейчас нет голосования"), c.run("Ann: /vote yes"));

		// 13000 ticks is night, so /voteday may start.
		c.run("/time set 13000");
		List<String> out = c.run("Ann: /voteday");
		assertTrue(out.contains("[Ben] \\uE004 Ann начал голосование: сделать день. ✔  ✖"), out.toString());
		assertTrue(out.contains("[Ben] boss bar: Голосование: сделать день — за 1, против 0 (30 с) [100%]"), out.toString());
		assertEquals(List.of("[Ben] \\uE005 Уже идёт голосование: сделать день"), c.run("Ben: /votesun"));
		c.run("Ben: /vote yes");
		// Ben's switch from yes to no leaves 1 to 1, and Cid, joining mid-vote, gets the boss bar
		// within 10 ticks.
		out = c.run("Ben: /vote no", "join Cid");
		assertTrue(out.contains("[Ann] boss bar: Голосование: сделать день — за 1, против 1 (30 с) [100%]"), out.toString());
		assertTrue(c.ticks(10).stream().anyMatch(l -> l.startsWith("[Cid] boss bar: Голосование")));
		// 600 ticks are the 30 s of the vote at 20 ticks a second.
		assertTrue(c.ticks(600).contains("[Cid] \\uE004 Голосование «сделать день»: за 1, против 1 — принято"));
		assertTrue(c.server.overworld().isDay());
		// Depending on timing the cooldown reads 5 min 0 s or 4 min 5x s.
		assertTrue(c.run("Ann: /voteday").getFirst().matches("\\[Ann] .uE005 Голосование «сделать день» можно запустить через (5 мин 0|4 мин 5.) с"));

		c.run("/weather thunder", "Ben: /votesun", "Ann: /vote no");
		assertTrue(c.ticks(600).contains("[Ann] \\uE004 Голосование «убрать дождь»: за 1, против 1 — принято"));
		assertFalse(c.server.overworld().isRaining() || c.server.overworld().isThundering());
	}
}
