// Stand-in for Minecraft's ChatScreen, the open chat with its input line (stubs/, see README).
package net.minecraft.client.gui.screens;

public class ChatScreen extends Screen {}
