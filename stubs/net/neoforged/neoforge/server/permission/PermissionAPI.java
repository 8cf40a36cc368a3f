// Stand-in for NeoForge's PermissionAPI: nodes answer through their default resolver
// (stubs/, see README).
package net.neoforged.neoforge.server.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
	/** Filled by the start from PermissionGatherEvent.Nodes. */
	public static final Set<PermissionNode<?>> NODES = ConcurrentHashMap.newKeySet();

	public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node) {
		if (!NODES.contains(node)) throw new IllegalStateException("Permission node " + node.getNodeName() + " is not registered");
		return node.getDefaultResolver().resolve(player, player.getUUID());
	}
}
