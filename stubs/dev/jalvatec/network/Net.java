// Stand-in for the network mod that links the servers of a network (stubs/, see README).
package dev.jalvatec.network;

import java.util.Collection;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Net {
	public record Remote(UUID uuid, String name, String server) {}

	private static BiPredicate<ServerPlayer, UUID> ignoreCheck = (to, from) -> false;
	private static BiConsumer<ServerPlayer, UUID> privateListener = (to, from) -> {};

	public static void start(MinecraftServer server) {}

	public static String serverId() {
		return System.getenv().getOrDefault("VZ_SERVER_ID", "s1");
	}

	public static Component label(String id) {
		return Component.literal("[" + id + "] ").withStyle(ChatFormatting.DARK_GRAY);
	}

	public static Collection<String> allNames(MinecraftServer server) {
		return server.getPlayerList().getPlayers().stream().map(p -> p.getGameProfile().getName()).toList();
	}

	public static int totalOnline(MinecraftServer server) {
		return server.getPlayerList().getPlayers().size();
	}

	public static Remote findRemote(String name) { return null; }
	public static Remote remote(UUID id) { return null; }
	public static void publishChat(UUID from, Component line) {}
	public static void sendTo(UUID to, UUID from, Component line) {}
	public static void setIgnoreCheck(BiPredicate<ServerPlayer, UUID> check) { ignoreCheck = check; }
	public static void setPrivateListener(BiConsumer<ServerPlayer, UUID> listener) { privateListener = listener; }
}
