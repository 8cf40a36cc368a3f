package dev.jalvatec.chat.mixin;

import dev.jalvatec.chat.ChatClient;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Не пускает в чат сообщения, которые отклоняет {@link ChatClient#shown}, и не даёт очищать
 * чат, пока идёт трансфер.
 */
@Mixin(ChatComponent.class)
abstract class ChatComponentMixin {

    /**
     * Cancelling at HEAD means a rejected message never enters the display queue.
     */
    @Inject(method = "addMessageToDisplayQueue", at = @At("HEAD"), cancellable = true)
    private void jalvatecChat$filterTab(GuiMessage message, CallbackInfo ci) {
        if (!ChatClient.shown(message)) {
            ci.cancel();
        }
    }

    /** Во время трансфера clearMessages() пропускается, чтобы история чата не терялась. */
    @Inject(method = "clearMessages", at = @At("HEAD"), cancellable = true)
    private void jalvatecChat$keepOnTransfer(boolean clearSentMsgHistory, CallbackInfo ci) {
        // Skips the whole clear, including sent-message history when that flag is true.
        if (ChatClient.transferring) {
            ci.cancel();
        }
    }
}
