// Stand-in for AE2's AEBaseBlockEntity: readiness, the loadTag chain, drops and the block entity's item.
package appeng.blockentity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AEBaseBlockEntity extends BlockEntity {
    private static final Map<BlockEntityType<?>, Item> ITEM_BY_TYPE = new HashMap<>();

    public AEBaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static void registerBlockEntityItem(BlockEntityType<?> type, Item item) {
        ITEM_BY_TYPE.put(type, item);
    }

    /** The item this block entity's block drops as. */
    @Nullable
    public Item getItemFromBlockEntity() {
        return ITEM_BY_TYPE.get(m_58903_());
    }

    /** Readiness is reached as soon as the level adds the block entity. */
    @Override
    public void onLoad() {
        onReady();
    }

    public void onReady() {
    }

    public boolean isClientSide() {
        return f_58857_ == null || f_58857_.m_5776_();
    }

    @Override
    public final void m_142466_(CompoundTag data) {
        super.m_142466_(data);
        loadTag(data);
    }

    public void loadTag(CompoundTag data) {
    }

    /** Adds what the block drops beyond its loot table when it is broken. */
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
    }

    /** clearContent */
    public void m_6211_() {
    }

    public void saveChanges() {
        m_6596_();
    }
}
