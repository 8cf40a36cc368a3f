// Stand-in for Minecraft's Style (stubs/, see README).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public record Style(TextColor color, Boolean bold, ResourceLocation font, ClickEvent clickEvent, HoverEvent hoverEvent) {
	public static final Style EMPTY = new Style(null, null, null, null, null);

	public TextColor getColor() { return color; }
	public ClickEvent getClickEvent() { return clickEvent; }
	public HoverEvent getHoverEvent() { return hoverEvent; }
	public ResourceLocation getFont() { return font; }
	public boolean isBold() { return Boolean.TRUE.equals(bold); }
	public boolean isEmpty() { return equals(EMPTY); }
	public Style withColor(TextColor c) { return new Style(c, bold, font, clickEvent, hoverEvent); }
	public Style withColor(ChatFormatting f) { return withColor(TextColor.fromLegacyFormat(f)); }
	public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
	public Style withBold(Boolean b) { return new Style(color, b, font, clickEvent, hoverEvent); }
	public Style withFont(ResourceLocation f) { return new Style(color, bold, f, clickEvent, hoverEvent); }
	public Style withClickEvent(ClickEvent e) { return new Style(color, bold, font, e, hoverEvent); }
	public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, font, clickEvent, e); }
	/**
	 * Any format but BOLD goes to withColor, so ITALIC or RESET clears the colour instead of
	 * getting the game's handling.
	 */
	public Style applyFormat(ChatFormatting f) { return f == ChatFormatting.BOLD ? withBold(true) : withColor(f); }
}
