// Stand-in for Minecraft's registry access; components need no registries here (stubs/, see README).
package net.minecraft.core;

public interface RegistryAccess {
	RegistryAccess EMPTY = new RegistryAccess() {};
}
