// Stand-in for the client's game loop: it plays typed lines on a client that Main wove (stubs/, see README).
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Unlike the game, which renders frames continuously and receives packets from a server, this loop
 * does nothing until a line is typed: a frame, a message, a tab entry or a packet each happens
 * only when asked for.
 */
public final class Session implements Consumer<String> {
	static final String GRAMMAR = "chat TEXT, open, close, click X Y, f1, f3, clear, frame, tab NAME TEXT, nametag NAME, transfer HOST PORT, login";
	private static final int WIDTH = 427, HEIGHT = 240;
	private static final Pattern ESCAPE = Pattern.compile("\\\\u(\\p{XDigit}{4})");
	private final Minecraft mc;
	private int mouseX, mouseY;

	public Session(List<String> printed) {
		mc = new Minecraft(printed);
	}

	/** One typed line (see GRAMMAR); TEXT may hold \\uXXXX escapes. */
	@Override
	public void accept(String line) {
		String[] w = line.strip().split(" +", 3);
		try {
			switch (w[0]) {
				case "chat" -> mc.gui.getChat().addMessage(text(line.substring(line.indexOf("chat") + 5)));
				case "open" -> {
					mc.screen = new ChatScreen();
					mc.screen.height = HEIGHT;
				}
				case "close" -> mc.screen = null;
				case "click" -> click(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				case "f1" -> mc.options.hideGui = !mc.options.hideGui;
				case "f3" -> mc.getDebugOverlay().toggleOverlay();
				case "clear" -> mc.gui.getChat().clearMessages(false);
				case "frame" -> frame();
				case "tab" -> mc.getConnection().playerInfoMap.put(MinecraftServer.offlineId(w[1]), new PlayerInfo(text(w[2])));
				case "nametag" -> {
					// The name tag event is posted on demand, not while an entity is being
					// rendered as in the game.
					Player p = new Player(null, new GameProfile(MinecraftServer.offlineId(w[1]), w[1])) {};
					Component tag = NeoForge.EVENT_BUS.post(new RenderNameTagEvent(p, p.getName())).getContent();
					mc.print("name tag above " + w[1] + ": " + MinecraftServer.show(tag));
				}
				case "transfer" -> mc.getConnection().handleTransfer(new ClientboundTransferPacket(w[1], Integer.parseInt(w[2])));
				case "login" -> mc.getConnection().handleLogin(new ClientboundLoginPacket());
				default -> mc.print("unknown line (" + GRAMMAR + "): " + line);
			}
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			mc.print("bad line (" + GRAMMAR + "): " + line);
		}
	}

	private static Component text(String typed) {
		return Component.literal(ESCAPE.matcher(typed).replaceAll(m -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16)))));
	}

	/** The mouse stays where it last clicked. */
	private void click(int x, int y) {
		mouseX = x;
		mouseY = y;
		mc.print("click %d %d: %s".formatted(x, y, mc.screen == null ? "in the world"
				: NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(mc.screen, x, y, 0)).isCanceled() ? "taken by a listener" : "on the screen"));
	}

	/** The HUD (chat lines unless F1 hid them), then the open screen. */
	private void frame() {
		GuiGraphics g = new GuiGraphics(WIDTH, HEIGHT);
		mc.print("frame");
		if (!mc.options.hideGui) mc.gui.getChat().render(g);
		NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
		if (mc.screen != null) NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(mc.screen, g, mouseX, mouseY));
	}
}
