// Stand-in for Minecraft's LootContextParams: only the parameters this mod reads.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class LootContextParams {
    /** BLOCK_ENTITY */
    public static final LootContextParam<BlockEntity> f_81462_ =
            new LootContextParam<>(ResourceLocation.withDefaultNamespace("block_entity"));

    private LootContextParams() {
    }
}
