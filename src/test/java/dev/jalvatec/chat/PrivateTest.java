/*
 * Checks private messages and /ping on one server shared by all tests: tell, w and m reach the
 * target, /r answers the last partner in either direction, refusals cover self, ignore and offline
 * targets, and a reply partner is dropped once either side leaves.
 */
package dev.jalvatec.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrivateTest {
	@TempDir
	static Path dir;
	static Console c;

	@BeforeAll
	static void start() throws Exception {
		c = new Console(dir, "{\"cooldownSeconds\": 0, \"repeatSeconds\": 0}");
		// ping=25 is what /ping Ben reports later.
		c.run("join Ann", "join Ben ping=25", "join Cid");
	}

	@Test
	void aliasReachesAndReplyWorksBothWays() {
		// The receiver's line is printed before the sender's echo.
		assertEquals(List.of("[Ben] \\uE002 Ann → Вы » hi", "[Ann] \\uE002 Вы → Ben » hi"), c.run("Ann: /tell Ben hi"));
		assertEquals(List.of("[Ann] \\uE002 Ben → Вы » back", "[Ben] \\uE002 Вы → Ann » back"), c.run("Ben: /r back"));
		assertEquals(List.of("[Ben] \\uE002 Ann → Вы » again", "[Ann] \\uE002 Вы → Ben » again"), c.run("Ann: /r again"));
	}

	@Test
	void refusalsAndConsole() {
		assertEquals(List.of("[Ann] Нельзя написать самому себе"), c.run("Ann: /msg Ann x"));
		c.run("Cid: /ignore add Ann");
		assertEquals(List.of("[Ann] Игрок Cid не принимает ваши сообщения"), c.run("Ann: /w Cid x"));
		c.run("Cid: /ignore remove Ann");
		assertEquals(List.of("[Ann] Игрок Nobody не в сети"), c.run("Ann: /m Nobody x"));
		assertEquals(List.of("[Cid] \\uE002 Server → Вы » from console", "[console] \\uE002 Вы → Cid » from console"), c.run("/msg Cid from console"));
		// Cid's last partner is the console, which /r treats as not online.
		assertEquals(List.of("[Cid] Некому ответить: собеседник не в сети"), c.run("Cid: /r x"));
	}

	@Test
	void namesSuggested() {
		// A typed prefix matches names without regard to case, and an empty one lists every online
		// player.
		assertEquals(List.of("[Ann] suggestions: Ben"), c.run("tab Ann /msg b"));
		assertEquals(List.of("[Ann] suggestions: Ann, Ben, Cid"), c.run("tab Ann /w "));
	}

	@Test
	void ping() {
		assertEquals(List.of("[Ann] Пинг Ann: 0 мс"), c.run("Ann: /ping"));
		assertEquals(List.of("[Ann] Пинг Ben: 25 мс"), c.run("Ann: /ping Ben"));
		// The console is no player, so /ping without a name is refused for it.
		assertEquals(List.of("[console] A player is required to run this command here"), c.run("/ping"));
	}

	@Test
	void logoutDropsReplyPartner() {
		c.run("join Eve", "join Fay", "Eve: /msg Fay hi", "leave Fay");
		assertEquals(List.of("[Eve] Некому ответить: собеседник не в сети"), c.run("Eve: /r still there?"));
		c.run("join Fay");
		// After Fay rejoins, her partner from before the logout is gone as well.
		assertEquals(List.of("[Fay] Некому ответить: собеседник не в сети"), c.run("Fay: /r back"));
	}
}
