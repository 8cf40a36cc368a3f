// Stand-in for Brigadier's CommandNode (stubs/, see README). The mod edits children, literals and
// requirement by reflection, so they keep those names.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
	private final Map<String, LiteralCommandNode<S>> literals = new LinkedHashMap<>();
	private final Map<String, ArgumentCommandNode<S, ?>> arguments = new LinkedHashMap<>();
	private Predicate<S> requirement;
	private final CommandNode<S> redirect;
	private Command<S> command;

	protected CommandNode(Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
		this.command = command;
		this.requirement = requirement;
		this.redirect = redirect;
	}

	public abstract String getName();
	public abstract ArgumentBuilder<S, ?> createBuilder();
	public abstract void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException;
	public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException;

	public Command<S> getCommand() { return command; }
	public Predicate<S> getRequirement() { return requirement; }
	public CommandNode<S> getRedirect() { return redirect; }
	public Collection<CommandNode<S>> getChildren() { return children.values(); }
	public CommandNode<S> getChild(String name) { return children.get(name); }
	public boolean canUse(S source) { return requirement.test(source); }

	/** A node of a name already present is merged into it; literals come first, then by name. */
	public void addChild(CommandNode<S> node) {
		CommandNode<S> have = children.get(node.getName());
		if (have != null) {
			if (node.getCommand() != null) have.command = node.getCommand();
			node.getChildren().forEach(have::addChild);
			return;
		}
		List<CommandNode<S>> all = new ArrayList<>(children.values());
		all.add(node);
		all.sort((a, b) -> a instanceof LiteralCommandNode == b instanceof LiteralCommandNode
				? a.getName().compareTo(b.getName()) : a instanceof LiteralCommandNode ? -1 : 1);
		children.clear();
		literals.clear();
		arguments.clear();
		// Each node that is not a literal is cast to ArgumentCommandNode, where Brigadier files
		// only argument nodes in arguments.
		for (CommandNode<S> n : all) {
			children.put(n.getName(), n);
			if (n instanceof LiteralCommandNode<S> literal) literals.put(n.getName(), literal);
			else arguments.put(n.getName(), (ArgumentCommandNode<S, ?>) n);
		}
	}

	/** The literal named by the next word, or else the arguments. */
	public Collection<? extends CommandNode<S>> getRelevantNodes(StringReader input) {
		int end = input.getString().indexOf(' ', input.getCursor());
		String word = input.getString().substring(input.getCursor(), end < 0 ? input.getString().length() : end);
		LiteralCommandNode<S> literal = literals.get(word);
		return literal != null ? List.of(literal) : arguments.values();
	}
}
