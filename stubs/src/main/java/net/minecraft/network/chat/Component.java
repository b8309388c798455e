// Stand-in for Minecraft's Component: literal and translatable chat text.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.locale.Language;

public interface Component {
    /** The text as shown, translated through the loaded language. */
    String getString();

    /** translatable */
    static Component m_237115_(String key) {
        return new Text(key, true, List.of());
    }

    /** translatable with arguments */
    static Component m_237110_(String key, Object... args) {
        return new Text(key, true, List.of(args));
    }

    /** literal */
    static Component m_237113_(String text) {
        return new Text(text, false, List.of());
    }

    /** empty */
    static Component m_237119_() {
        return m_237113_("");
    }

    record Text(String text, boolean translatable, List<Object> args) implements Component {
        @Override
        public String getString() {
            if (!translatable) {
                return text;
            }
            Object[] shown = args.stream().map(arg -> arg instanceof Component c ? c.getString() : arg).toArray();
            return String.format(Language.m_128107_().m_6834_(text), shown);
        }
    }
}
