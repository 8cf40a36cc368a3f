/*
 * Clears ChatClient.transferring once the client has finished handling the login packet from the
 * new server, which ends the window that TransferMixin opened. While that flag is set, chat
 * clearing is skipped.
 */
package dev.jalvatec.chat.mixin;

import dev.jalvatec.chat.ChatClient;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Вход на сервер завершён: трансфер окончен, очистка чата снова разрешена (см. TransferMixin). */
@Mixin(ClientPacketListener.class)
abstract class TransferJoinedMixin {

    @Inject(method = "handleLogin", at = @At("TAIL"))
    private void jalvatecChat$joined(ClientboundLoginPacket packet, CallbackInfo ci) {
        // Runs at TAIL, so any clearing done during login handling is still skipped.
        ChatClient.transferring = false;
    }
}
