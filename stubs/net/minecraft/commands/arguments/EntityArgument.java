// Stand-in for Minecraft's EntityArgument: one online player by name (stubs/, see README).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument implements ArgumentType<String> {
	public static EntityArgument player() { return new EntityArgument(); }

	public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		ServerPlayer p = context.getSource().getServer().getPlayerList().getPlayerByName(context.getArgument(name, String.class));
		if (p == null) throw new CommandSyntaxException("No player was found");
		return p;
	}

	@Override
	public String parse(StringReader reader) {
		// Reads one word as a player name; the game's argument also accepts selectors such as @p,
		// and UUIDs.
		return reader.readWord();
	}

	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		return SharedSuggestionProvider.suggest(((CommandSourceStack) context.getSource()).getServer().getPlayerList().getPlayers()
				.stream().map(p -> p.getGameProfile().getName()).toList(), builder);
	}
}
