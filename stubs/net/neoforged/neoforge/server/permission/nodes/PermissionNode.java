// Stand-in for NeoForge's PermissionNode (stubs/, see README).
package net.neoforged.neoforge.server.permission.nodes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public record PermissionNode<T>(String modId, String nodeName, PermissionTypes.Type<T> type, PermissionResolver<T> defaultResolver) {
	@FunctionalInterface
	public interface PermissionResolver<T> {
		T resolve(ServerPlayer player, UUID playerUUID, Object... context);
	}

	public String getNodeName() { return modId + "." + nodeName; }
	public PermissionResolver<T> getDefaultResolver() { return defaultResolver; }
}
