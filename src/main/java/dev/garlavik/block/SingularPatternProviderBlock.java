/*
 * Block for the singular pattern provider, backed by its block entity type. Using it on the server
 * opens the binding menu for the block entity there. When drops are computed, it can strip its own
 * item from the loot if the provider asks.
 */
package dev.garlavik.block;

import appeng.block.AEBaseEntityBlock;

import dev.garlavik.blockentity.SingularPatternProviderBlockEntity;
import dev.garlavik.menu.ProviderBindingMenu;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Singular pattern provider block; opens the binding menu on use.
 */
public final class SingularPatternProviderBlock
        extends AEBaseEntityBlock<SingularPatternProviderBlockEntity> {
    public SingularPatternProviderBlock() {
        super(metalProps().m_60978_(5.0F).m_60999_());
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // Copies into a mutable list so removeIf works whatever list the parent returns.
        var drops = new ArrayList<>(super.m_49635_(state, builder));
        var blockEntity = builder.m_287159_(LootContextParams.f_81462_);
        // A missing or non-provider block entity fails instanceof, so the drops stay as they are.
        // Only a provider reporting replacesNormalBlockDrop has the drops matching this block
        // removed.
        if (blockEntity instanceof SingularPatternProviderBlockEntity provider && provider.replacesNormalBlockDrop()) {
            drops.removeIf(stack -> stack.m_150930_(this.m_5456_()));
        }
        return drops;
    }

    @Override
    public InteractionResult onActivated(Level level, BlockPos pos, Player player, InteractionHand hand,
            @Nullable ItemStack heldItem, BlockHitResult hit) {
        var blockEntity = getBlockEntity(level, pos);
        // With no block entity at this position there is nothing to bind, so the interaction is
        // passed on.
        if (blockEntity == null) {
            return InteractionResult.PASS;
        }
        // The menu opens only for a ServerPlayer. The same level flag also shapes the returned
        // result, so both sides answer consistently.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            ProviderBindingMenu.open(serverPlayer, blockEntity);
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
