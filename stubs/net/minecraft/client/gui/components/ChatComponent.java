// Stand-in for Minecraft's ChatComponent: every received message, and the display queue of the
// lines drawn (stubs/, see README).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ChatComponent {
	private final List<GuiMessage> allMessages = new ArrayList<>(), trimmedMessages = new ArrayList<>();

	public void addMessage(Component message) {
		GuiMessage m = new GuiMessage(message);
		addMessageToDisplayQueue(m);
		allMessages.add(m);
	}

	private void addMessageToDisplayQueue(GuiMessage message) {
		trimmedMessages.add(message);
	}

	/** The display is built again from every message kept. */
	public void rescaleChat() {
		trimmedMessages.clear();
		allMessages.forEach(this::addMessageToDisplayQueue);
	}

	/** There is no sent-message history here, so the flag changes nothing. */
	public void clearMessages(boolean clearSentMsgHistory) {
		trimmedMessages.clear();
		allMessages.clear();
	}

	/** The displayed lines, the newest at the bottom, 9 px apart above y = height - 40. */
	public void render(GuiGraphics g) {
		for (int i = 0, n = trimmedMessages.size(); i < n; i++)
			g.drawString(Minecraft.getInstance().font, trimmedMessages.get(i).content(), 4, g.guiHeight() - 40 - 9 * (n - 1 - i), 0xFFFFFFFF, true);
	}
}
