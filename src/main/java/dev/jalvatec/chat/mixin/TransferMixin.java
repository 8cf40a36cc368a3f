/*
 * Sets ChatClient.transferring when the client starts handling a transfer packet. From then until
 * login on the next server completes (see TransferJoinedMixin), ChatComponentMixin skips
 * clearMessages, so chat history carries over.
 */
package dev.jalvatec.chat.mixin;

import dev.jalvatec.chat.ChatClient;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Старт трансфера: до входа на новый сервер чат трогать нельзя (см. ChatComponentMixin). */
@Mixin(ClientCommonPacketListenerImpl.class)
abstract class TransferMixin {

    @Inject(method = "handleTransfer", at = @At("HEAD"))
    private void jalvatecChat$keepChat(ClientboundTransferPacket packet, CallbackInfo ci) {
        // Set at HEAD, before the packet's own handling, so any clearing it triggers already sees
        // the flag.
        ChatClient.transferring = true;
    }
}
