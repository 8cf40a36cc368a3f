/*
 * Checks the list of op-only command patterns taken from the moderation site: listed commands
 * vanish from a plain player's command list and fail for them while an op may still run them, the
 * list is saved in the world folder, /chatmod sync applies a new list, and after a restart with
 * the site stopped the saved file is used.
 */
package dev.jalvatec.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import moderation.ModerationApi;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLocksTest {
	@Test
	void syncedListLocksSavesAndUnlocks(@TempDir Path dir) throws Exception {
		// The last argument is the first op-only list: "neoforge tps" locks that exact command,
		// "vote*" every command starting with vote, which is why vote, votesun and voteday are
		// missing from Ann's list.
		ModerationApi api = ModerationApi.start(18089, "test-token", List.of("Ann"), List.of("neoforge tps", "vote*"));
		Console c = new Console(dir, null);
		c.run("join Ann", "join Op op=2");
		assertTrue(c.until("[Ann] commands:").contains("[Ann] commands: faq ignore m msg neoforge ping r tell w"));
		assertEquals(List.of("[Ann] Incorrect argument for command at position 9"), c.run("Ann: /neoforge tps"));
		assertEquals(List.of("[Op] Overall: Mean TPS: 20.000"), c.run("Op: /neoforge tps"));
		Path saved = dir.resolve("world/jalvatec_chat_commands.json");
		assertEquals("[\"neoforge tps\",\"vote*\"]", Files.readString(saved));

		api.setOpOnly(List.of("voteday"));
		c.run("/chatmod sync");
		assertTrue(c.until("[Ann] commands:").contains("[Ann] commands: faq ignore m msg neoforge ping r tell vote votesun w"));
		assertEquals(List.of("[Ann] Overall: Mean TPS: 20.000"), c.run("Ann: /neoforge tps"));

		api.stop();
		Files.writeString(saved, "[\"votesun\"]");
		c = new Console(dir, null);
		c.run("join Ann");
		assertEquals(List.of("[Ann] Unknown command"), c.run("Ann: /votesun"));
		assertTrue(c.run("join Ben").contains("[Ben] commands: faq ignore m msg neoforge ping r tell vote voteday w"));
		c.run("join Op op=2", "Op: /mute Ben");
		assertTrue(c.until("Сайт").contains("[Op] Сайт недоступен, попробуйте позже"));
	}
}
