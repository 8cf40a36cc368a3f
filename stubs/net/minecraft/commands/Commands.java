// Stand-in for Minecraft's Commands: the dispatcher, running a typed command, the tree sent to a
// player (stubs/, see README).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;

public class Commands {
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

	/** CommandEvent first; the command runs unless a listener cancels it. */
	public void performPrefixedCommand(CommandSourceStack source, String command) {
		ParseResults<CommandSourceStack> parse = dispatcher.parse(command.startsWith("/") ? command.substring(1) : command, source);
		if (NeoForge.EVENT_BUS.post(new CommandEvent(parse)).isCanceled()) return;
		try {
			dispatcher.execute(parse);
		} catch (CommandSyntaxException e) {
			source.sendFailure(Component.literal(e.getMessage()));
		} catch (RuntimeException e) {
			source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
		}
	}

	/** The top-level commands this player may use. */
	public void sendCommands(ServerPlayer player) {
		CommandSourceStack source = new CommandSourceStack(player.server, player);
		// Prints only the names of top-level commands the player may use, while the game sends its
		// full command tree packet.
		player.server.print("[" + player.getScoreboardName() + "] commands: " + dispatcher.getRoot().getChildren().stream()
				.filter(n -> n.canUse(source)).map(CommandNode::getName).collect(Collectors.joining(" ")));
	}
}
