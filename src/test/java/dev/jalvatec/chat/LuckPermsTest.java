/*
 * Checks chat looks read from luckperms.json in the server folder: head inherits admin's badge,
 * Ben's vip prefix wins over the case meta prefix, Cid gets the meta key's prefix, "&" codes turn
 * into "§", and rewriting the file updates Ben's tab list name and team.
 */
package dev.jalvatec.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.network.chat.Component;

class LuckPermsTest {
	static final String GROUPS = "\"groups\": {\"head\": {\"parents\": [\"admin\"]}, \"vip\": {\"prefix\": \"&6[VIP]\"},"
			+ " \"case\": {\"meta\": {\"jalvatec_cases.chat_prefix\": \"&d[Кейс] \"}}}";

	@Test
	void looksFromGroupsPrefixesAndMetaRedrawnOnChange(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("luckperms.json");
		Files.writeString(file, "{" + GROUPS + ", \"players\": {\"Ann\": {\"groups\": [\"head\"]}, \"Eve\": {\"groups\": [\"star\", \"moder\"]},"
				+ " \"Ben\": {\"groups\": [\"vip\", \"case\"]}, \"Cid\": {\"groups\": [\"case\"]}}}");
		Console c = new Console(dir, "{\"cooldownSeconds\": 0}");
		c.run("join Ann", "join Ben", "join Cid", "join Eve");
		List<String> out = c.run("Ann: !hi", "Ben: !hi", "Cid: !hi", "Eve: !hi");
		assertTrue(out.containsAll(List.of("[Eve] \\uE000 [s1] \\uE10F Ann » hi", "[Eve] \\uE000 [s1] §6[VIP] Ben » hi",
				"[Eve] \\uE000 [s1] §d[Кейс] Cid » hi", "[Eve] \\uE000 [s1] \\uE10A Eve » hi")), out.toString());
		Component eve = c.server.lastSent.get("Ann");
		// Ann is the last to receive Eve's line, so its siblings carry the colours that Eve's
		// groups give.
		assertEquals(0x33CC33, eve.getSiblings().get(4).getStyle().getColor().getValue());
		assertEquals(0xB8F0B8, eve.getSiblings().get(6).getStyle().getColor().getValue());

		Files.writeString(file, "{" + GROUPS + ", \"players\": {\"Ben\": {\"groups\": [\"gm\"]}}}");
		// 40 ticks are enough for the rewritten file to be read and Ben's new group to be shown to
		// all.
		out = c.ticks(40);
		assertTrue(out.containsAll(List.of("[all] tab list name of Ben: \\uE10E Ben", "[all] team vzc_04_gm: Ben")), out.toString());
	}
}
