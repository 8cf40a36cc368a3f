/*
 * Checks that a first start writes the default chat config, and that /chatmod reload reads an
 * edited file, clamps values out of range, fills in missing keys and writes the result back.
 */
package dev.jalvatec.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
	@Test
	void defaultsWrittenThenReloadedClamped(@TempDir Path dir) throws Exception {
		Console c = new Console(dir, null);
		Path file = dir.resolve("config/jalvatec_chat.json");
		JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		assertEquals(100, json.get("localRadius").getAsInt());
		assertEquals(17, json.getAsJsonObject("groups").size());

		c.run("join Ann", "join Ben 1 0 0");
		Files.writeString(file, "{\"localRadius\": 0, \"capsPercent\": 150, \"cooldownSeconds\": -5,"
				+ " \"groups\": {\"default\": {\"badge\": \"nope\", \"nameColor\": \"#123456\"}}}");
		assertEquals(List.of("[console] Конфиг чата перечитан"), c.run("/chatmod reload"));
		json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		// Clamping traced: radius 0 becomes 1, caps 150 becomes 101, cooldown -5 becomes 0, and
		// the absent repeatSeconds comes back as 60.
		assertEquals(List.of(1, 101, 0, 60), List.of(json.get("localRadius").getAsInt(), json.get("capsPercent").getAsInt(),
				json.get("cooldownSeconds").getAsInt(), json.get("repeatSeconds").getAsInt()));
		// The badge "nope" draws nothing between the server tag and the name, yet the group's
		// nameColor is still applied.
		assertEquals(List.of("[Ann] \\uE001 [s1] Ann » hi", "[Ben] \\uE001 [s1] Ann » hi"), c.run("Ann: hi"));
		assertEquals(0x123456, c.server.lastSent.get("Ben").getSiblings().get(4).getStyle().getColor().getValue());
	}
}
