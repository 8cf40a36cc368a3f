// Stand-in for Minecraft's MutableComponent (stubs/, see README).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
	private final String text;
	private final List<Component> siblings = new ArrayList<>();
	private Style style = Style.EMPTY;

	MutableComponent(String text) {
		this.text = text;
	}

	@Override
	public String text() { return text; }
	@Override
	public Style getStyle() { return style; }
	@Override
	public List<Component> getSiblings() { return siblings; }

	public MutableComponent setStyle(Style style) {
		this.style = style;
		return this;
	}

	public MutableComponent append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	public MutableComponent append(String text) {
		return append(Component.literal(text));
	}

	public MutableComponent withStyle(UnaryOperator<Style> change) {
		return setStyle(change.apply(style));
	}

	public MutableComponent withStyle(ChatFormatting... formats) {
		for (ChatFormatting f : formats) style = style.applyFormat(f);
		return this;
	}

	public MutableComponent withColor(int rgb) {
		return setStyle(style.withColor(rgb));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MutableComponent c && text.equals(c.text) && style.equals(c.style) && siblings.equals(c.siblings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, style, siblings);
	}

	@Override
	public String toString() {
		// Prints JSON, where the game's toString gives a debug form.
		return Serializer.serialize(this).toString();
	}
}
