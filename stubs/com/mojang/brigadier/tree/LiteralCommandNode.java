// Stand-in for Brigadier's LiteralCommandNode (stubs/, see README).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
	private final String literal;

	public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
		super(command, requirement, redirect);
		this.literal = literal;
	}

	@Override
	public String getName() { return literal; }

	@Override
	public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
		// Unlike Brigadier, a match records no node in the context.
		if (!reader.getRemaining().startsWith(literal) || reader.canRead(literal.length() + 1) && reader.getString().charAt(reader.getCursor() + literal.length()) != ' ')
			throw new CommandSyntaxException("Expected literal " + literal);
		reader.setCursor(reader.getCursor() + literal.length());
	}

	@Override
	public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		// Brigadier lowercases the literal before this test, but here a literal with capitals
		// stops being suggested once anything is typed.
		return literal.startsWith(builder.getRemainingLowerCase()) ? builder.suggest(literal).buildFuture() : Suggestions.empty();
	}

	@Override
	public LiteralArgumentBuilder<S> createBuilder() {
		LiteralArgumentBuilder<S> builder = LiteralArgumentBuilder.<S>literal(literal).requires(getRequirement()).executes(getCommand());
		return getRedirect() == null ? builder : builder.redirect(getRedirect());
	}
}
