// Stand-in for Minecraft's ItemStack: only the members this mod calls.
package net.minecraft.world.item;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(null, 0);

    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(@Nullable ItemLike item) {
        this(item, 1);
    }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public ItemStack(@Nullable ItemLike item, int count, @Nullable CompoundTag tag) {
        this(item, count);
        this.tag = tag;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || count <= 0;
    }

    /** getItem: null stands for air. */
    public Item m_41720_() {
        // An empty stack gives null here, where Minecraft returns the air item.
        return m_41619_() ? null : item;
    }

    /** getCount */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int count) {
        this.count = count;
    }

    /** shrink */
    public void m_41774_(int amount) {
        this.count -= amount;
    }

    /** getMaxStackSize */
    public int m_41741_() {
        return m_41619_() ? 64 : item.m_41459_();
    }

    /** is(Item) */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** is(TagKey): the item is a member of the bound tag. */
    public boolean m_204117_(TagKey<Item> tag) {
        return !m_41619_() && BuiltInRegistries.f_257033_.m_203431_(tag).map(members -> members.contains(item)).orElse(false);
    }

    /** Forge: whether a crafting use of this stack leaves an item behind. */
    public boolean hasCraftingRemainingItem() {
        return !m_41619_() && item.hasCraftingRemainingItem();
    }

    /** hasTag */
    public boolean m_41782_() {
        return tag != null && !tag.isEmpty();
    }

    /** getTag */
    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** setTag */
    public void m_41751_(@Nullable CompoundTag tag) {
        this.tag = tag;
    }

    /** addTagElement */
    public void m_41700_(String key, Tag value) {
        m_41784_().m_128365_(key, value);
    }

    /** isDamageableItem: the stand-in items have no durability. */
    public boolean m_41763_() {
        // Always false here; Minecraft's answers true for an item with durability that is not
        // unbreakable.
        return false;
    }

    /** copy */
    public ItemStack m_41777_() {
        return m_41619_() ? f_41583_ : new ItemStack(item, count, tag == null ? null : tag.m_6426_());
    }

    /** copyWithCount */
    public ItemStack m_255036_(int count) {
        ItemStack copy = m_41777_();
        if (!copy.m_41619_()) {
            copy.m_41764_(count);
        }
        return copy;
    }

    /** save */
    public CompoundTag m_41739_(CompoundTag data) {
        ResourceLocation id = m_41619_() ? ResourceLocation.withDefaultNamespace("air") : ForgeRegistries.ITEMS.getKey(item);
        data.m_128359_("id", String.valueOf(id));
        data.m_128344_("Count", (byte) m_41613_());
        if (tag != null) {
            data.m_128365_("tag", tag.m_6426_());
        }
        return data;
    }

    /** of: the stack saved in the tag, EMPTY where its item is unknown. */
    public static ItemStack m_41712_(CompoundTag data) {
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            return f_41583_;
        }
        return new ItemStack(item, data.m_128445_("Count"),
                data.m_128425_("tag", Tag.TAG_COMPOUND) ? data.m_128469_("tag").m_6426_() : null);
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack left, ItemStack right) {
        return left.m_41720_() == right.m_41720_() && Objects.equals(left.tag, right.tag);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + (m_41619_() ? "air" : ForgeRegistries.ITEMS.getKey(item));
    }
}
