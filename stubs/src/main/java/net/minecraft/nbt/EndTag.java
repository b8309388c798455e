// Stand-in for Minecraft's EndTag: only the members this mod calls.
package net.minecraft.nbt;

public final class EndTag implements Tag {
    private EndTag() {
    }

    @Override
    public byte m_7060_() {
        return TAG_END;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }
}
