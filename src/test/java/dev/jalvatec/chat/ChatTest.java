/*
 * Checks who hears a chat line on one server shared by all tests: Ann and Dan stand at the origin
 * but in different dimensions, Ben is 50 blocks off on both horizontal axes and Cid 200 off. A
 * plain line reaches only Ann and Ben, a line starting with "!" reaches all four, and a listener
 * who ignores the sender is skipped.
 */
package dev.jalvatec.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.network.chat.Component;

class ChatTest {
	@TempDir
	static Path dir;
	static Console c;

	@BeforeAll
	static void start() throws Exception {
		// Zero cooldown and repeat time let the tests send lines back to back.
		c = new Console(dir, "{\"cooldownSeconds\": 0, \"repeatSeconds\": 0}");
		c.run("join Ann 0 64 0", "join Ben 50 64 50", "join Cid 200 64 0", "join Dan 0 64 0 the_nether");
	}

	@Test
	void localReachesRangeAndDimensionGlobalReachesAll() {
		assertEquals(List.of("[Ann] \\uE001 [s1] \\uE100 Ann » hello", "[Ben] \\uE001 [s1] \\uE100 Ann » hello"), c.run("Ann: hello"));
		String json = Component.Serializer.toJson(c.server.lastSent.get("Ben"), null);
		assertTrue(json.contains("{\"text\":\"Ann\",\"color\":\"#AAAAAA\",\"clickEvent\":{\"action\":\"suggest_command\",\"value\":\"/msg Ann \"}}"), json);
		List<String> global = c.run("Ann: !hi");
		for (String who : List.of("Ann", "Ben", "Cid", "Dan"))
			assertTrue(global.contains("[" + who + "] \\uE000 [s1] \\uE100 Ann » hi"), who);
	}

	@Test
	void ignoringListenerSkippedAndNobodyHeardHint() {
		c.run("Ben: /ignore add Ann");
		// With Ben ignoring Ann, nobody else in range and dimension hears her, so she gets the
		// hint line instead.
		assertEquals(List.of("[Ann] \\uE001 [s1] \\uE100 Ann » near",
				"[Ann] \\uE004 Вас никто не услышал: рядом никого нет. Начните сообщение с «!», чтобы написать в общий чат"), c.run("Ann: near"));
		assertTrue(c.run("Ann: !far").stream().noneMatch(l -> l.startsWith("[Ben]")));
		// Undoes the ignore because the server and its players are shared with the other tests.
		c.run("Ben: /ignore remove Ann");
	}

	@Test
	void blankGlobalDropped() {
		assertEquals(List.of(), c.run("Ann: !   "));
	}
}
