// Stand-in for AE2's ListCraftingInventory: a crafting inventory counted in a KeyCounter.
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class ListCraftingInventory implements ICraftingInventory {
    public final KeyCounter list = new KeyCounter();
    private final ChangeListener listener;

    public ListCraftingInventory(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void insert(AEKey what, long amount, Actionable mode) {
        if (mode == Actionable.MODULATE && amount > 0) {
            list.add(what, amount);
            listener.onChange(what);
        }
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode) {
        long extracted = Math.min(list.get(what), amount);
        if (mode == Actionable.MODULATE && extracted > 0) {
            list.remove(what, extracted);
            list.removeZeros();
            listener.onChange(what);
        }
        return extracted;
    }

    public void clear() {
        for (AEKey key : list.keySet().toArray(AEKey[]::new)) {
            list.set(key, 0);
            listener.onChange(key);
        }
        list.clear();
    }

    public ListTag writeInventory() {
        ListTag tag = new ListTag();
        for (Object2LongMap.Entry<AEKey> entry : list) {
            tag.add(GenericStack.writeTag(new GenericStack(entry.getKey(), entry.getLongValue())));
        }
        return tag;
    }

    public void readFromNBT(ListTag data) {
        list.clear();
        for (Tag entry : data) {
            GenericStack stack = GenericStack.readTag((CompoundTag) entry);
            if (stack != null) {
                list.add(stack.what(), stack.amount());
            }
        }
    }

    @FunctionalInterface
    public interface ChangeListener {
        void onChange(AEKey what);
    }
}
