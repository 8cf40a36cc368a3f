/*
 * Checks private messages, replies and global chat between two servers: s1 runs in this JVM
 * through Console, s2 in a child JVM fed lines on stdin, its stdout collected into s2out by a
 * daemon thread so awaitS2 can poll it.
 */
package dev.jalvatec.chat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalvatec.network.Net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** This JVM's server is s1; s2 runs from the console start in a second process. */
class NetworkTest {
	final List<String> s2out = Collections.synchronizedList(new ArrayList<>());

	@Test
	void msgReplyAndGlobalAcrossServers(@TempDir Path dir) throws Exception {
		Console s1 = new Console(dir.resolve("s1"), "{\"cooldownSeconds\": 0}");
		// Bob joins and leaves s1 first so Cid can ignore him; the last assertion checks that this
		// ignore still holds for Bob's global line coming from s2.
		s1.run("join Bob", "leave Bob", "join Ann", "join Cid", "Cid: /ignore add Bob");
		Files.createDirectories(dir.resolve("s2/config"));
		Files.writeString(dir.resolve("s2/config/jalvatec_chat.json"), "{\"cooldownSeconds\": 0}");
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main", dir.resolve("s2").toString());
		// s2 listens on 18092 and is given 18091 as its peer.
		pb.environment().putAll(Map.of("VZ_SERVER_ID", "s2", "VZ_NET_PORT", "18092", "VZ_NET_PEERS", "18091"));
		Process s2 = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try (PrintWriter in = new PrintWriter(s2.getOutputStream(), true, StandardCharsets.UTF_8)) {
			Thread.ofPlatform().daemon().start(() -> new BufferedReader(new InputStreamReader(s2.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(s2out::add));
			in.println("join Bob");
			// Waits up to 10 s for s1's network view to see Bob online on s2 before messaging him.
			for (int i = 0; i < 100 && Net.findRemote("Bob") == null; i++) Thread.sleep(100);

			// Lowercase bob still reaches Bob on s2, and his line names the sending server.
			s1.run("Ann: /msg bob hi");
			awaitS2("[Bob] \\uE002 Ann [s1] → Вы » hi");
			in.println("Bob: /r back");
			s1.until("[Ann] \\uE002 Bob [s2] → Вы » back");

			in.println("Bob: !hello all");
			List<String> got = s1.until("[Ann] \\uE000 [s2] \\uE100 Bob » hello all");
			assertTrue(got.stream().noneMatch(l -> l.startsWith("[Cid]")), got.toString());
		} finally {
			s2.destroy();
		}
	}

	void awaitS2(String line) throws InterruptedException {
		for (int i = 0; i < 100 && !s2out.contains(line); i++) Thread.sleep(100);
		// Polls every 100 ms for up to 10 s, then asserts with the collected output as message.
		assertTrue(s2out.contains(line), s2out.toString());
	}
}
