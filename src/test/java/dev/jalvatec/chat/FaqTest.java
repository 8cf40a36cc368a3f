/*
 * Checks automatic tips from the FAQ file written on first start: a matching question sends the
 * answer to the asker and listeners in range but not to Mod 500 blocks away, case and extra spaces
 * don't matter, /faq lists the entries, and /faq reload works only for an op.
 */
package dev.jalvatec.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FaqTest {
	static final String TIP = "\\uE004 Подсказка: Удалить точку дома: /delhome home (или /delhome <имя>). "
			+ "Список точек — /listhomes, поставить заново — /sethome.";

	@Test
	void tipsOncePerMinuteFaqAndReload(@TempDir Path dir) throws Exception {
		Console c = new Console(dir, "{\"cooldownSeconds\": 0, \"repeatSeconds\": 0}");
		Path file = dir.resolve("config/jalvatec_chat_faq.json");
		assertTrue(Files.readString(file).contains("Как удалить точку дома"));
		c.run("join Ann", "join Ben 5 0 0", "join Mod op=2 0 0 500");

		List<String> out = c.run("Ann: Как  УДАЛИТЬ дом?");
		assertTrue(out.contains("[Ann] " + TIP) && out.contains("[Ben] " + TIP) && out.stream().noneMatch(l -> l.startsWith("[Mod]")), out.toString());
		// The once-a-minute limit is per asker here: Ann's repeat gets no tip, yet Ben's same
		// question right after sends one that Ann also receives.
		assertTrue(c.run("Ann: как удалить дом").stream().noneMatch(l -> l.contains("Подсказка")));
		assertTrue(c.run("Ben: как удалить дом").contains("[Ann] " + TIP));
		assertTrue(c.run("Ann: как добавить друга в приват?").stream()
				.anyMatch(l -> l.startsWith("[Ann] \\uE004 Подсказка: Добавить игрока в регион: /rg addmember")));

		out = c.run("Ann: /faq");
		assertEquals(7, out.size());
		assertEquals("[Ann]  Как удалить точку дома: Удалить точку дома: /delhome home (или /delhome <имя>). "
				+ "Список точек — /listhomes, поставить заново — /sethome.", out.get(1));

		Files.writeString(file, "[{\"title\": \"t\", \"match\": [\"x\"], \"answer\": \"a\"}]");
		// Ann has no op level, so the reload argument fails to parse for her; Mod's reload counts
		// the single entry of the rewritten file.
		assertTrue(c.run("Ann: /faq reload").getFirst().startsWith("[Ann] Incorrect argument"));
		assertEquals(List.of("[Mod] Подсказки перечитаны: 1"), c.run("Mod: /faq reload"));
	}
}
