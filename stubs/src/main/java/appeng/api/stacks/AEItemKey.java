// Stand-in for AE2's AEItemKey: an item with its tag, compared by value.
package appeng.api.stacks;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class AEItemKey extends RegisteredKey<Item> {
    static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("ae2", "i")) {
        @Override
        public AEKey loadKeyFromTag(CompoundTag tag) {
            return fromTag(tag);
        }
    };

    private AEItemKey(Item item, @Nullable CompoundTag tag) {
        super(ForgeRegistries.ITEMS, item, tag);
    }

    @Nullable
    public static AEItemKey of(ItemStack stack) {
        return stack.m_41619_() ? null : new AEItemKey(stack.m_41720_(), stack.m_41783_());
    }

    public static AEItemKey of(ItemLike item) {
        return new AEItemKey(item.m_5456_(), null);
    }

    @Nullable
    public static AEItemKey fromTag(CompoundTag data) {
        return fromTag(ForgeRegistries.ITEMS, data, AEItemKey::new);
    }

    public Item getItem() {
        return value;
    }

    /** A stack of one, not to be changed by the caller. */
    public ItemStack getReadOnlyStack() {
        // Builds a new stack on each call in this stub, unlike AE2, which hands back one cached
        // stack per key.
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        return new ItemStack(value, count, tag == null ? null : tag.m_6426_());
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }
}
