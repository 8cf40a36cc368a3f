// Stand-in for Minecraft's SoundManager: a played sound is printed (stubs/, see README).
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
	public void play(SimpleSoundInstance sound) {
		Minecraft.getInstance().print("sound: " + sound.sound().getLocation() + " pitch " + sound.pitch());
	}
}
