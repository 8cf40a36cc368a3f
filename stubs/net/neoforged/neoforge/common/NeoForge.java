// Stand-in for NeoForge's game event bus, a real bus from net.neoforged:bus (stubs/, see README).
// Each start makes a new one, so a server started again in the same JVM has no old listeners.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
	public static IEventBus EVENT_BUS = BusBuilder.builder().build();
}
