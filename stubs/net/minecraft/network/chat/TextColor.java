// Stand-in for Minecraft's TextColor (stubs/, see README).
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;

import java.util.Arrays;

import net.minecraft.ChatFormatting;

/** name is the legacy colour's name, or null for #RRGGBB colours. */
public record TextColor(int value, String name) {
	public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF, null); }
	public static TextColor fromLegacyFormat(ChatFormatting f) { return f.isColor() ? new TextColor(f.getColor(), f.getName()) : null; }
	public int getValue() { return value; }

	public static DataResult<TextColor> parseColor(String s) {
		if (s.startsWith("#")) {
			try {
				// There is no range check: fromRgb keeps the low 24 bits, so #1000000 becomes
				// 000000, while the game rejects it.
				return DataResult.success(fromRgb(Integer.parseInt(s.substring(1), 16)));
			} catch (NumberFormatException e) {
				return DataResult.error("Invalid color value: " + s);
			}
		}
		return Arrays.stream(ChatFormatting.values()).filter(f -> f.isColor() && f.getName().equals(s)).findFirst()
				.map(f -> DataResult.success(fromLegacyFormat(f))).orElseGet(() -> DataResult.error("Invalid color name: " + s));
	}

	public String serialize() { return name != null ? name : String.format("#%06X", value); }

	@Override
	public boolean equals(Object o) { return o instanceof TextColor c && c.value == value; }

	@Override
	public int hashCode() { return value; }
}
