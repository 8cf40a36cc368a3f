// Stand-in for Minecraft's Screen (stubs/, see README).
package net.minecraft.client.gui.screens;

public abstract class Screen {
	public int height;
}
