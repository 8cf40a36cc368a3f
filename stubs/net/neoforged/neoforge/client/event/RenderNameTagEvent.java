// Stand-in for NeoForge's RenderNameTagEvent (stubs/, see README).
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public class RenderNameTagEvent extends Event {
	private final Entity entity;
	private Component content;

	public RenderNameTagEvent(Entity entity, Component content) {
		this.entity = entity;
		this.content = content;
	}

	public Entity getEntity() { return entity; }
	public Component getContent() { return content; }
	public void setContent(Component content) { this.content = content; }
}
