// Stand-in for Minecraft's Font: every character 6 pixels wide.
package net.minecraft.client.gui;

public class Font {
    /** width */
    public int m_92895_(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    /** plainSubstrByWidth: the longest start of the text within the width. */
    public String m_92834_(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && m_92895_(text.substring(0, text.offsetByCodePoints(end, 1))) <= maxWidth) {
            end = text.offsetByCodePoints(end, 1);
        }
        return text.substring(0, end);
    }
}
