// Stand-in for Minecraft's CommandSourceStack: a player, or the console at op level 4 (stubs/, see README).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
	private final MinecraftServer server;
	private final ServerPlayer player;

	public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
		this.server = server;
		this.player = player;
	}

	public MinecraftServer getServer() { return server; }
	public ServerPlayer getPlayer() { return player; }
	public String getTextName() { return player == null ? "Server" : player.getScoreboardName(); }
	public boolean hasPermission(int level) { return player == null ? level <= 4 : player.hasPermissions(level); }

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
		return player;
	}

	public void sendSystemMessage(Component message) {
		if (player != null) player.sendSystemMessage(message);
		else server.send(null, "", message);
	}

	/**
	 * broadcastToAdmins is ignored here, while the game also tells other operators the result when
	 * it is true.
	 */
	public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
		sendSystemMessage(message.get());
	}

	public void sendFailure(Component message) {
		sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
	}
}
