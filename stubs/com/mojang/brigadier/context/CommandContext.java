// Stand-in for Brigadier's CommandContext (stubs/, see README).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.List;
import java.util.Map;

public record CommandContext<S>(S source, String input, Map<String, Object> arguments, Command<S> command,
		List<ParsedCommandNode<S>> nodes, CommandContext<S> child) {
	public S getSource() { return source; }
	public String getInput() { return input; }
	public Command<S> getCommand() { return command; }
	public List<ParsedCommandNode<S>> getNodes() { return nodes; }
	public CommandContext<S> getChild() { return child; }

	public <V> V getArgument(String name, Class<V> type) {
		Object value = arguments.get(name);
		if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
		// A wrong type throws ClassCastException here, where Brigadier throws
		// IllegalArgumentException and also accepts primitive classes such as int.class.
		return type.cast(value);
	}
}
