/*
 * Client-only mod entry that draws a two-line brand watermark in the bottom-right of the HUD,
 * replaces the name tag above each player with their tab-list display name when one is set, and,
 * unless the chatplus mod is loaded, adds a clickable row of chat tabs above the chat input. The
 * selected tab lives in the static field tab, and shown filters chat lines by comparing it with
 * the channel taken from a message's first non-blank character. Drawing and hit-testing share one
 * layout, built from top and per-label widths, so render and at must stay in step. Picking a
 * different tab calls rescaleChat so the visible lines are rebuilt through the filter.
 */
package dev.jalvatec.chat;

import java.util.function.Consumer;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "jalvatec_chat", dist = Dist.CLIENT)
public final class ChatClient {

    /** Категория сообщений в чате. Канал определяется по первому символу сообщения. */
    enum Tab {
        /**
         * Tabs are laid out left to right in declaration order, so ALL is the leftmost; shown lets
         * every message through while ALL is selected.
         */
        ALL("все"),
        GLOBAL("глобал чат"),
        LOCAL("локал чат"),
        PM("личные сообщения"),
        SYSTEM("система");

        final Component label;
        Tab(String label) { this.label = Component.literal(label); }
    }

    /**
     * H sets both the drawn strip height and the vertical range that at accepts as a hit.
     */
    private static final int H = 11;   // высота строки вкладок
    private static final int PAD = 4;  // отступ текста внутри вкладки

    private static Tab tab = Tab.ALL;
    public static volatile boolean transferring;

    /**
     * Checked once when the class loads; shown and the constructor both branch on it.
     */
    private static final boolean CHATPLUS = ModList.get().isLoaded("chatplus");

    /**
     * Водяной знак в правом нижнем углу экрана — название проекта и сервера.
     * Скрывается на F1 и при отладочном экране.
     */
    private static final Component[] BRAND = {
            Component.literal("ПРОЕКТ: ").withColor(0xFFFFFF)
                    .append(Component.literal("DELIRIUM").withColor(0xFF5A36)),
            Component.literal("СЕРВЕР: ").withColor(0xFFFFFF)
                    .append(Component.literal("HITECH").withColor(0x4DA6FF)),
    };

    // с ChatPlus вкладки не нужны — регистрируются только банер и имена над игроками
    public ChatClient() {

        // название проекта — поверх игрового интерфейса
        NeoForge.EVENT_BUS.addListener(new Consumer<RenderGuiEvent.Post>() {
            @Override
            public void accept(RenderGuiEvent.Post e) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.options.hideGui || mc.getDebugOverlay().showDebugScreen()) return;
                // при открытом чате банер не рисуется
                if (mc.screen instanceof ChatScreen) return;
                GuiGraphics g = e.getGuiGraphics();
                int w = g.guiWidth();
                // в правом нижнем углу, строка под строкой
                int y = g.guiHeight() - 2 - BRAND.length * 10;
                for (Component line : BRAND) {
                    // Each line is right-aligned so that it ends 2 pixels from the right edge,
                    // whatever its width.
                    g.drawString(mc.font, line, w - 2 - mc.font.width(line), y, 0xFFFFFFFF, true);
                    y += 10;
                }
            }
        });

        // над игроком — его имя из таб-листа, если оно задано
        NeoForge.EVENT_BUS.addListener(new Consumer<RenderNameTagEvent>() {
            @Override
            public void accept(RenderNameTagEvent e) {
                ClientPacketListener connection = Minecraft.getInstance().getConnection();
                // For non-player entities, or with no connection or no tab-list entry, info stays
                // null and the default name tag is kept.
                PlayerInfo info = e.getEntity() instanceof Player p && connection != null
                        ? connection.getPlayerInfo(p.getUUID()) : null;
                if (info != null && info.getTabListDisplayName() != null) {
                    e.setContent(info.getTabListDisplayName());
                }
            }
        });

        // Returning here skips only the tab listeners; the watermark and name-tag listeners above
        // stay registered.
        if (CHATPLUS) return;

        NeoForge.EVENT_BUS.addListener(new Consumer<ScreenEvent.Render.Post>() {
            @Override
            public void accept(ScreenEvent.Render.Post e) {
                if (e.getScreen() instanceof ChatScreen s)
                    render(e.getGuiGraphics(), s.height, e.getMouseX(), e.getMouseY());
            }
        });

        NeoForge.EVENT_BUS.addListener(new Consumer<ScreenEvent.MouseButtonPressed.Pre>() {
            @Override
            public void accept(ScreenEvent.MouseButtonPressed.Pre e) {
                // Only a left click (button 0) on an open chat screen is tested; a click outside
                // the strip yields null and the event passes on untouched.
                Tab hit = e.getScreen() instanceof ChatScreen s && e.getButton() == 0
                        ? at(s.height, e.getMouseX(), e.getMouseY()) : null;
                if (hit != null) {
                    e.setCanceled(true); // клик по вкладке — не клик по сообщению
                    select(hit);
                }
            }
        });
    }

    /** Попадает ли сообщение на выбранную вкладку. Нет вкладок у ChatPlus — пропускаем всё. */
    public static boolean shown(GuiMessage message) {
        // When a message's channel differs from the selected tab, it is hidden; e.g. with LOCAL
        // selected, a message whose first character is the GLOBAL marker is filtered out.
        return CHATPLUS || tab == Tab.ALL || channel(message.content()) == tab;
    }

    static Tab channel(Component content) {
        // Leading whitespace is ignored, and a blank message is classed as SYSTEM.
        String s = content.getString().stripLeading();
        if (s.isEmpty()) return Tab.SYSTEM;
        return switch (s.charAt(0)) {
            case JalvatecChat.GLOBAL -> Tab.GLOBAL;
            case JalvatecChat.LOCAL -> Tab.LOCAL;
            case JalvatecChat.PM -> Tab.PM;
            default -> Tab.SYSTEM;
        };
    }

    private static void select(Tab t) {
        Minecraft mc = Minecraft.getInstance();
        mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                .forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        // Clicking the already active tab still plays the sound but skips the chat rebuild.
        if (t != tab) {
            tab = t;
            // пересобирает видимые строки чата со свежим фильтром
            mc.gui.getChat().rescaleChat();
        }
    }

    /** Строка вкладок — сразу над полем ввода чата. */
    private static int top(int height) {
        // With a screen height of 240, the strip top is 240 - 14 - 2 - 11 = 213, and it covers
        // rows 213 through 223.
        return height - 14 - 2 - H;
    }

    private static void render(GuiGraphics g, int height, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        int x = 2, y = top(height);
        Tab hover = at(height, mouseX, mouseY);
        for (Tab t : Tab.values()) {
            // Each tab is its label width plus 4 pixels of padding on each side; at uses the same
            // formula and the same 1-pixel gap.
            int w = font.width(t.label) + PAD * 2;
            boolean on = t == tab;
            // The selected tab gets a more opaque background than the others.
            g.fill(x, y, x + w, y + H, on ? 0xE0000000 : 0x80000000);
            g.drawString(font, t.label, x + PAD, y + 2,
                    on ? 0xFFFFFFFF : t == hover ? 0xFFD0D0D0 : 0xFF8A8A8A, false);
            x += w + 1;
        }
    }

    private static Tab at(int height, double mouseX, double mouseY) {
        int y = top(height);
        // The vertical range is half-open, [top, top + H), matching the filled rectangle.
        if (mouseY < y || mouseY >= y + H) return null;
        Font font = Minecraft.getInstance().font;
        int x = 2;
        for (Tab t : Tab.values()) {
            int w = font.width(t.label) + PAD * 2;
            // Horizontal ranges are half-open as well, so the 1-pixel gap between two tabs matches
            // no tab and returns null.
            if (mouseX >= x && mouseX < x + w) return t;
            x += w + 1;
        }
        return null;
    }
}
