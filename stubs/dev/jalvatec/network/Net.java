// Stand-in for the network mod that links the servers of a network (stubs/, see README). Servers on
// this machine talk over loopback UDP: VZ_NET_PORT is this server's port, VZ_NET_PEERS the others'
// ports (comma-separated). Each tells the others every second who is online on it; a server not
// heard from for 5 seconds is dropped. Lines travel as component JSON.
package dev.jalvatec.network;

import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Net {
	public record Remote(UUID uuid, String name, String server) {}

	/** t is hello (players), chat (from, line) or pm (to, from, line). */
	private record Msg(String t, List<Remote> players, UUID to, UUID from, String line) {}

	private record Peer(long seen, List<Remote> players) {}

	private static final Gson GSON = new Gson();
	private static final Map<Integer, Peer> PEERS = new ConcurrentHashMap<>();
	private static MinecraftServer server;
	private static DatagramSocket socket;
	private static Thread thread;
	private static BiPredicate<ServerPlayer, UUID> ignoreCheck = (to, from) -> false;
	private static BiConsumer<ServerPlayer, UUID> privateListener = (to, from) -> {};

	public static void start(MinecraftServer s) throws Exception {
		server = s;
		PEERS.clear();
		if (socket != null) {
			socket.close();
			thread.join();
		}
		String port = System.getenv("VZ_NET_PORT");
		if (port == null) return;
		DatagramSocket own = socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port)));
		own.setSoTimeout(200);
		List<Integer> peers = Stream.of(System.getenv().getOrDefault("VZ_NET_PEERS", "").split(",")).filter(p -> !p.isBlank())
				.map(p -> Integer.parseInt(p.trim())).toList();
		thread = new Thread(() -> run(own, peers), "Net");
		thread.setDaemon(true);
		thread.start();
	}

	private static void run(DatagramSocket own, List<Integer> peers) {
		byte[] buf = new byte[65_000];
		for (long next = 0; !own.isClosed(); ) {
			try {
				if (System.currentTimeMillis() >= next) {
					next = System.currentTimeMillis() + 1000;
					List<Remote> here = server.getPlayerList().getPlayers().stream()
							.map(p -> new Remote(p.getUUID(), p.getGameProfile().getName(), serverId())).toList();
					for (int peer : peers) send(peer, new Msg("hello", here, null, null, null));
				}
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				own.receive(packet);
				receive(GSON.fromJson(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8), Msg.class), packet.getPort());
			} catch (SocketTimeoutException ignored) {
			} catch (Exception e) {
				if (!own.isClosed()) System.err.println("Net: " + e);
			}
		}
	}

	private static void receive(Msg m, int port) {
		if (m.t().equals("hello")) {
			PEERS.put(port, new Peer(System.currentTimeMillis(), m.players()));
			return;
		}
		Component line = Component.Serializer.fromJson(m.line(), server.registryAccess());
		server.execute(() -> {
			for (ServerPlayer p : server.getPlayerList().getPlayers()) {
				if (m.t().equals("pm") && !p.getUUID().equals(m.to()) || m.from() != null && ignoreCheck.test(p, m.from())) continue;
				p.sendSystemMessage(line);
				if (m.t().equals("pm") && m.from() != null) privateListener.accept(p, m.from());
			}
		});
	}

	private static void send(int port, Msg m) {
		byte[] data = GSON.toJson(m).getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
		} catch (Exception e) {
			System.err.println("Net: " + e);
		}
	}

	/** The servers heard from in the last 5 seconds, by port. */
	private static Stream<Map.Entry<Integer, Peer>> live() {
		PEERS.values().removeIf(p -> System.currentTimeMillis() - p.seen() > 5000);
		return PEERS.entrySet().stream();
	}

	private static Stream<Remote> remotes() {
		return live().flatMap(e -> e.getValue().players().stream());
	}

	public static String serverId() {
		return System.getenv().getOrDefault("VZ_SERVER_ID", "s1");
	}

	public static Component label(String id) {
		return Component.literal("[" + id + "] ").withStyle(ChatFormatting.DARK_GRAY);
	}

	public static Collection<String> allNames(MinecraftServer s) {
		return Stream.concat(s.getPlayerList().getPlayers().stream().map(p -> p.getGameProfile().getName()), remotes().map(Remote::name)).toList();
	}

	public static int totalOnline(MinecraftServer s) {
		return s.getPlayerList().getPlayers().size() + (int) remotes().count();
	}

	public static Remote findRemote(String name) {
		return remotes().filter(r -> r.name().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	public static Remote remote(UUID id) {
		return remotes().filter(r -> r.uuid().equals(id)).findFirst().orElse(null);
	}

	public static void publishChat(UUID from, Component line) {
		String json = Component.Serializer.toJson(line, server.registryAccess());
		live().forEach(e -> send(e.getKey(), new Msg("chat", null, null, from, json)));
	}

	public static void sendTo(UUID to, UUID from, Component line) {
		String json = Component.Serializer.toJson(line, server.registryAccess());
		live().filter(e -> e.getValue().players().stream().anyMatch(r -> r.uuid().equals(to)))
				.forEach(e -> send(e.getKey(), new Msg("pm", null, to, from, json)));
	}

	public static void setIgnoreCheck(BiPredicate<ServerPlayer, UUID> check) { ignoreCheck = check; }
	public static void setPrivateListener(BiConsumer<ServerPlayer, UUID> listener) { privateListener = listener; }
}
