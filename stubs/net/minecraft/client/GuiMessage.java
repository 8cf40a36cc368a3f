// Stand-in for Minecraft's GuiMessage, one received chat message (stubs/, see README).
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public record GuiMessage(Component content) {}
