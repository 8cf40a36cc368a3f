// Stand-in for Brigadier's CommandContextBuilder (stubs/, see README).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
	private final S source;
	private final CommandNode<S> rootNode;
	private final int start;
	private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
	private final Map<String, Object> arguments = new LinkedHashMap<>();
	private Command<S> command;
	private CommandContextBuilder<S> child;

	public CommandContextBuilder(S source, CommandNode<S> rootNode, int start) {
		this.source = source;
		this.rootNode = rootNode;
		this.start = start;
	}

	public CommandContextBuilder<S> copy() {
		CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, rootNode, start);
		copy.nodes.addAll(nodes);
		copy.arguments.putAll(arguments);
		copy.command = command;
		copy.child = child;
		return copy;
	}

	public S getSource() { return source; }
	public CommandNode<S> getRootNode() { return rootNode; }
	public int getStart() { return start; }
	public List<ParsedCommandNode<S>> getNodes() { return nodes; }
	public CommandContextBuilder<S> getChild() { return child; }
	/**
	 * Stores the bare value, not Brigadier's ParsedArgument with its text range.
	 */
	public void withArgument(String name, Object value) { arguments.put(name, value); }
	public void withNode(CommandNode<S> node, int from, int to) { nodes.add(new ParsedCommandNode<>(node, from, to)); }
	public void withCommand(Command<S> command) { this.command = command; }
	public void withChild(CommandContextBuilder<S> child) { this.child = child; }

	public CommandContext<S> build(String input) {
		return new CommandContext<>(source, input, Map.copyOf(arguments), command, List.copyOf(nodes), child == null ? null : child.build(input));
	}
}
