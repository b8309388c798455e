// Stand-in for Minecraft's GuiGraphics: records what would be drawn, one line per call.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final List<String> drawn = new ArrayList<>();

    /** Host: what was drawn, in order. */
    public List<String> drawn() {
        return drawn;
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        // Unlike Minecraft, nothing is drawn; every call of this class only appends a text line to
        // the drawn list.
        drawn.add("fill " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + Integer.toHexString(color));
    }

    /** drawString */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawn.add("text " + x + " " + y + " " + text.getString());
        return x + font.m_92895_(text.getString());
    }

    /** renderTooltip */
    public void m_280557_(Font font, Component text, int x, int y) {
        drawn.add("tooltip " + x + " " + y + " " + text.getString());
    }

    /** blit */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        drawn.add("blit " + texture + " " + x + " " + y + " " + u + " " + v + " " + width + " " + height);
    }
}
