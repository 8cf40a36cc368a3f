// Stand-in for Brigadier's ParseResults (stubs/, see README).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Holds one error, where Brigadier keeps a map of errors by node.
 */
public record ParseResults<S>(CommandContextBuilder<S> context, StringReader reader, CommandSyntaxException error) {
	public CommandContextBuilder<S> getContext() { return context; }
	public StringReader getReader() { return reader; }
}
