// Stand-in for Minecraft's client: its player, game mode, font and open screen.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** player */
    @Nullable
    public LocalPlayer f_91074_;
    /** gameMode */
    @Nullable
    public MultiPlayerGameMode f_91072_;
    /** screen */
    @Nullable
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** setScreen: the new screen is sized to the 427 by 240 scaled window and initialised. */
    public void m_91152_(@Nullable Screen screen) {
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, 427, 240);
        }
    }
}
