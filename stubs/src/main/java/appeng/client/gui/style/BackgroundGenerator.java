// Stand-in for AE2's BackgroundGenerator: draws a plain window background.
package appeng.client.gui.style;

import net.minecraft.client.gui.GuiGraphics;

public final class BackgroundGenerator {
    private BackgroundGenerator() {
    }

    public static void draw(int width, int height, GuiGraphics graphics, int x, int y) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFFC6C6C6);
    }
}
