// Stand-in for Minecraft's HoverEvent, text only (stubs/, see README).
package net.minecraft.network.chat;

public record HoverEvent(Action action, Component value) {
	public enum Action { SHOW_TEXT }
}
