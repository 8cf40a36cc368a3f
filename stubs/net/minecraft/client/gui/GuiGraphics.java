// Stand-in for Minecraft's GuiGraphics: each drawing is printed as one line (stubs/, see README).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Nothing is drawn, unlike in the game: each call only prints one line.
 */
public record GuiGraphics(int guiWidth, int guiHeight) {
	public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
		Minecraft.getInstance().print("text \"%s\" at %d,%d color %08X%s".formatted(MinecraftServer.show(text), x, y, color, dropShadow ? " shadow" : ""));
		return x + font.width(text);
	}

	public void fill(int minX, int minY, int maxX, int maxY, int color) {
		Minecraft.getInstance().print("fill %d,%d to %d,%d color %08X".formatted(minX, minY, maxX, maxY, color));
	}
}
