// Stand-in for Minecraft's ClientboundTransferPacket (stubs/, see README).
package net.minecraft.network.protocol.common;

public record ClientboundTransferPacket(String host, int port) {}
