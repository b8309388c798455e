// Stand-in for AE2's Icon: only the icons this mod draws.
package appeng.client.gui;

import appeng.client.gui.style.Blitter;

public enum Icon {
    ARROW_LEFT(0, 64),
    ARROW_RIGHT(16, 64),
    SLOT_BACKGROUND(240, 240);

    private final int x;
    private final int y;

    Icon(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Blitter getBlitter() {
        return Blitter.texture("guis/states.png", x, y, 16, 16);
    }
}
