// Stand-in for AE2's IconButton: a 16 by 16 button showing an icon.
package appeng.client.gui.widgets;

import appeng.client.gui.Icon;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class IconButton extends Button {
    public IconButton(Button.OnPress onPress) {
        super(0, 0, 16, 16, Component.m_237119_(), onPress);
    }

    protected abstract Icon getIcon();

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws only the icon; AE2 also draws a button background.
        getIcon().getBlitter().dest(m_252754_(), m_252907_()).blit(graphics);
    }
}
