// Stand-in for Brigadier's Suggestions (stubs/, see README).
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

/** start is where the suggested texts replace the input. */
public record Suggestions(int start, List<String> texts) {
	public static CompletableFuture<Suggestions> empty() {
		return CompletableFuture.completedFuture(new Suggestions(0, List.of()));
	}

	public static Suggestions merge(String input, List<Suggestions> all) {
		TreeSet<String> texts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		all.forEach(s -> texts.addAll(s.texts()));
		return new Suggestions(all.stream().filter(s -> !s.texts().isEmpty()).mapToInt(Suggestions::start).findFirst().orElse(input.length()), List.copyOf(texts));
	}
}
