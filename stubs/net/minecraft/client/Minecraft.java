// Stand-in for Minecraft's client: the parts the mod reaches through getInstance() (stubs/, see README).
package net.minecraft.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
	private static Minecraft instance;
	public final Options options = new Options();
	public final Font font = new Font();
	public final Gui gui = new Gui();
	public Screen screen;
	private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
	private final SoundManager soundManager = new SoundManager();
	private final ClientPacketListener connection = new ClientPacketListener(this);
	private final List<String> printed;

	/** What the client draws, plays and receives goes to printed and to stdout. */
	public Minecraft(List<String> printed) {
		this.printed = printed;
		instance = this;
	}

	public static Minecraft getInstance() { return instance; }
	public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }
	public ClientPacketListener getConnection() { return connection; }
	public SoundManager getSoundManager() { return soundManager; }

	public void print(String line) {
		printed.add(line);
		System.out.println(line);
	}
}
