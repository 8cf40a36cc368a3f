// Stand-in for Minecraft's SoundEvents, the sounds the mod plays (stubs/, see README).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
	public static final Holder<SoundEvent> NOTE_BLOCK_BELL = sound("block.note_block.bell"),
			NOTE_BLOCK_HAT = sound("block.note_block.hat"),
			UI_BUTTON_CLICK = sound("ui.button.click");

	private static Holder<SoundEvent> sound(String id) {
		return new Holder<>(new SoundEvent(ResourceLocation.withDefaultNamespace(id)));
	}
}
