// Stand-in for Minecraft's SharedSuggestionProvider (stubs/, see README).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
	static CompletableFuture<Suggestions> suggest(Iterable<String> names, SuggestionsBuilder builder) {
		for (String name : names)
			if (name.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) builder.suggest(name);
		return builder.buildFuture();
	}
}
