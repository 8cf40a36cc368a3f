/*
 * Checks chat throttling on one console server: a second line inside the cooldown is refused, a
 * repeat is refused even when case, spacing and a leading "!" differ, all-caps text reaches
 * listeners lowercased, and a player joined with op=2 may send the same caps line twice.
 */
package dev.jalvatec.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntispamTest {
	@Test
	void cooldownRepeatCapsAndBypass(@TempDir Path dir) throws Exception {
		Console c = new Console(dir, null);
		c.run("join Ann", "join Ben 5 0 0", "join Mod op=2 0 0 5");
		assertTrue(c.run("Ann: hello").contains("[Ben] \\uE001 [s1] \\uE100 Ann » hello"));
		assertEquals(List.of("[Ann] \\uE005 Не так быстро: писать можно раз в 2 с"), c.run("Ann: other"));
		// Sleeps past the 2 s cooldown named in the refusal, so the next refusal can only come
		// from the repeat check.
		Thread.sleep(2100);
		assertEquals(List.of("[Ann] \\uE005 Не повторяйте одно и то же сообщение"), c.run("Ann: !  HeLLo   "));
		assertTrue(c.run("Ann: HELLO THERE").contains("[Ben] \\uE001 [s1] \\uE100 Ann » hello there"));
		List<String> mod = c.run("Mod: SAME CAPS", "Mod: SAME CAPS");
		assertEquals(2, mod.stream().filter(l -> l.equals("[Ben] \\uE001 [s1] \\uE100 Mod » SAME CAPS")).count());
	}
}
