// Stand-in for the dedicated server's console start (stubs/, see README): java ... Main GAME_FOLDER,
// then typed lines (see MinecraftServer.line). The server ticks 20 times a second on its own thread.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
	public static void main(String[] args) throws Exception {
		MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "run"));
		server.start();
		Thread thread = new Thread(() -> {
			for (long next = System.nanoTime(); ; next += 50_000_000L) {
				try {
					server.tick();
					Thread.sleep(Math.max(0, (next + 50_000_000L - System.nanoTime()) / 1_000_000));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "Server thread");
		thread.setDaemon(true);
		thread.start();
		server.print("Done. Type lines: join NAME [op=LEVEL] [ping=MS] [X Y Z] [DIMENSION], leave NAME, move NAME X Y Z [DIMENSION], "
				+ "NAME: TEXT, /COMMAND, tab NAME /PARTIAL, stop");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
			String typed = line;
			if (!typed.isBlank()) server.execute(() -> server.line(typed));
		}
		// lets the last lines and the answers they wait for arrive
		Thread.sleep(2000);
		System.exit(0);
	}
}
