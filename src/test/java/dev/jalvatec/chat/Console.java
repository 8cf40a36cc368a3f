package dev.jalvatec.chat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/** The server console start, driven line by line; config is written before the start when given. */
final class Console {
	final MinecraftServer server;

	Console(Path dir, String config) throws Exception {
		if (config != null) {
			Files.createDirectories(dir.resolve("config"));
			Files.writeString(dir.resolve("config/jalvatec_chat.json"), config);
		}
		server = new MinecraftServer(dir);
		server.start();
	}

	/** Runs the lines and returns what they printed. */
	List<String> run(String... lines) {
		int from = server.printed.size();
		for (String line : lines) server.line(line);
		return since(from);
	}

	/** Ticks until a printed line contains text (answers from the network arrive as tasks). */
	List<String> until(String text) throws InterruptedException {
		int from = server.printed.size();
		for (int i = 0; i < 500; i++) {
			List<String> out = since(from);
			if (out.stream().anyMatch(l -> l.contains(text))) return out;
			server.tick();
			Thread.sleep(10);
		}
		throw new AssertionError("no line with " + text + " in " + since(from));
	}

	/** Runs n ticks and returns what they printed. */
	List<String> ticks(int n) {
		int from = server.printed.size();
		for (int i = 0; i < n; i++) server.tick();
		return since(from);
	}

	private List<String> since(int from) {
		return new ArrayList<>(server.printed.subList(from, server.printed.size()));
	}
}
