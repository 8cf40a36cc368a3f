// Stand-in for Minecraft's Options (stubs/, see README).
package net.minecraft.client;

public class Options {
	public boolean hideGui;
}
