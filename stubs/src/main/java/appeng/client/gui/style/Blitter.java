// Stand-in for AE2's Blitter: a texture region drawn at a destination.
package appeng.client.gui.style;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class Blitter {
    private final ResourceLocation texture;
    private final int u;
    private final int v;
    private final int width;
    private final int height;
    private final int x;
    private final int y;

    private Blitter(ResourceLocation texture, int u, int v, int width, int height, int x, int y) {
        this.texture = texture;
        this.u = u;
        this.v = v;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public static Blitter texture(String file, int u, int v, int width, int height) {
        return new Blitter(ResourceLocation.fromNamespaceAndPath("ae2", "textures/" + file), u, v, width, height, 0, 0);
    }

    public Blitter dest(int x, int y) {
        return new Blitter(texture, u, v, width, height, x, y);
    }

    /**
     * Always draws at full colour and opacity, with vanilla's 256 by 256 texture size; AE2's
     * Blitter can also tint, fade and use other texture sizes.
     */
    public void blit(GuiGraphics graphics) {
        graphics.m_280218_(texture, x, y, u, v, width, height);
    }
}
