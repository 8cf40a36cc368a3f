// Stand-in for Brigadier's CommandDispatcher: parses and runs a command tree (stubs/, see README).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
	private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, s -> true, null);

	public CommandNode<S> getRoot() {
		return root;
	}

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	public ParseResults<S> parse(String command, S source) {
		return parse(root, new StringReader(command), new CommandContextBuilder<>(source, root, 0));
	}

	private ParseResults<S> parse(CommandNode<S> node, StringReader reader, CommandContextBuilder<S> context) {
		ParseResults<S> best = null;
		CommandSyntaxException error = null;
		int start = reader.getCursor();
		for (CommandNode<S> child : node.getRelevantNodes(reader)) {
			if (!child.canUse(context.getSource())) continue;
			CommandContextBuilder<S> ctx = context.copy();
			StringReader r = new StringReader(reader);
			try {
				child.parse(r, ctx);
				if (r.canRead() && r.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data at position " + r.getCursor());
			} catch (CommandSyntaxException e) {
				// Keeps only the latest failure, where Brigadier collects one exception per node
				// and execute rethrows it only when exactly one node failed; this stub's execute
				// rethrows whatever was kept.
				error = e;
				continue;
			}
			ctx.withNode(child, start, r.getCursor());
			ctx.withCommand(child.getCommand());
			ParseResults<S> result;
			if (r.canRead(child.getRedirect() == null ? 2 : 1)) {
				r.skip();
				if (child.getRedirect() != null) {
					ParseResults<S> inner = parse(child.getRedirect(), r, new CommandContextBuilder<>(ctx.getSource(), child.getRedirect(), r.getCursor()));
					ctx.withChild(inner.getContext());
					result = new ParseResults<>(ctx, inner.getReader(), inner.error());
				} else {
					result = parse(child, r, ctx);
				}
			} else {
				result = new ParseResults<>(ctx, r, null);
			}
			// the first full parse wins; otherwise the one that read farthest
			if (best == null || !result.getReader().canRead() && best.getReader().canRead()
					|| result.getReader().getCursor() > best.getReader().getCursor() && best.getReader().canRead())
				best = result;
		}
		return best != null ? best : new ParseResults<>(context, reader, error);
	}

	public int execute(ParseResults<S> parse) throws CommandSyntaxException {
		if (parse.getReader().canRead()) {
			if (parse.error() != null) throw parse.error();
			throw new CommandSyntaxException(parse.getContext().getNodes().isEmpty()
					? "Unknown command" : "Incorrect argument for command at position " + parse.getReader().getCursor());
		}
		CommandContext<S> context = parse.getContext().build(parse.getReader().getString());
		while (context.getChild() != null) context = context.getChild();
		if (context.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
		// Runs only the deepest child context's command, with no redirect modifiers or forks,
		// whereas Brigadier applies each redirect's modifier and can run the command once per
		// resulting source.
		return context.getCommand().run(context);
	}

	public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
		CommandContextBuilder<S> context = parse.getContext();
		while (context.getChild() != null) context = context.getChild();
		String input = parse.getReader().getString();
		CommandNode<S> parent = context.getRootNode();
		int start = context.getStart();
		for (ParsedCommandNode<S> node : context.getNodes()) {
			if (node.end() >= input.length()) {
				start = node.start();
				break;
			}
			parent = node.getNode().getRedirect() != null ? node.getNode().getRedirect() : node.getNode();
			start = node.end() + 1;
		}
		if (start > input.length()) return Suggestions.empty();
		List<CompletableFuture<Suggestions>> all = new ArrayList<>();
		CommandContext<S> ctx = context.build(input);
		for (CommandNode<S> child : parent.getChildren()) {
			if (!child.canUse(context.getSource())) continue;
			try {
				all.add(child.listSuggestions(ctx, new SuggestionsBuilder(input, start)));
			} catch (CommandSyntaxException ignored) {
			}
		}
		return CompletableFuture.completedFuture(Suggestions.merge(input, all.stream().map(CompletableFuture::join).toList()));
	}
}
