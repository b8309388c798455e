// Stand-in for AE2's AEItemKey: an item with its tag, compared by value.
package appeng.api.stacks;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class AEItemKey extends AEKey {
    static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("ae2", "i"), 8) {
        @Override
        public AEKey loadKeyFromTag(CompoundTag tag) {
            return fromTag(tag);
        }
    };

    private final Item item;
    @Nullable
    private final CompoundTag tag;

    private AEItemKey(Item item, @Nullable CompoundTag tag) {
        this.item = item;
        this.tag = tag;
    }

    @Nullable
    public static AEItemKey of(ItemStack stack) {
        if (stack.m_41619_()) {
            return null;
        }
        CompoundTag tag = stack.m_41783_();
        return new AEItemKey(stack.m_41720_(), tag == null || tag.isEmpty() ? null : tag.m_6426_());
    }

    public static AEItemKey of(ItemLike item) {
        return new AEItemKey(item.m_5456_(), null);
    }

    @Nullable
    public static AEItemKey fromTag(CompoundTag data) {
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            return null;
        }
        return new AEItemKey(item, data.m_128425_("tag", 10) ? data.m_128469_("tag").m_6426_() : null);
    }

    public Item getItem() {
        return item;
    }

    @Nullable
    public CompoundTag getTag() {
        return tag;
    }

    public boolean hasTag() {
        return tag != null;
    }

    /** A stack of one, not to be changed by the caller. */
    public ItemStack getReadOnlyStack() {
        return toStack(1);
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        return new ItemStack(item, count, tag == null ? null : tag.m_6426_());
    }

    public boolean matches(ItemStack stack) {
        return equals(of(stack));
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public ResourceLocation getId() {
        return Objects.requireNonNull(ForgeRegistries.ITEMS.getKey(item), "unregistered item");
    }

    @Override
    public CompoundTag toTag() {
        CompoundTag data = new CompoundTag();
        data.m_128359_("id", getId().toString());
        if (tag != null) {
            data.m_128365_("tag", tag.m_6426_());
        }
        return data;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof AEItemKey key && item == key.item && Objects.equals(tag, key.tag);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(item) + Objects.hashCode(tag);
    }
}
