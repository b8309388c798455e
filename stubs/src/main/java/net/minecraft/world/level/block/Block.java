// Stand-in for Minecraft's Block: only the members this mod calls.
package net.minecraft.world.level.block;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour implements ItemLike {
    private final BlockState defaultState = new BlockState(this);

    public Block() {
        this(new Properties());
    }

    public Block(Properties properties) {
        super(properties);
    }

    /** asItem: the block item made for this block, null (air) where there is none. */
    @Override
    public Item m_5456_() {
        return BlockItem.BY_BLOCK.get(this);
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** use */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** onRemove: another block replaced this one; its block entity goes. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.m_155947_() && !newState.m_60713_(this)) {
            level.m_46747_(pos);
        }
    }

    /**
     * getDrops: rolls the block's loot table, data/<namespace>/loot_tables/blocks/<path>.json on the
     * class path; item entries each drop one item, and a missing table drops nothing.
     */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        List<ItemStack> drops = new ArrayList<>();
        var stream = id == null ? null : Block.class.getClassLoader().getResourceAsStream(
                "data/" + id.m_135827_() + "/loot_tables/blocks/" + id.m_135815_() + ".json");
        if (stream == null) {
            return drops;
        }
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject table = JsonParser.parseReader(reader).getAsJsonObject();
            // Unlike Minecraft, which rolls each pool with its rolls, weights, conditions and
            // functions, this stub drops one stack for every item entry in every pool and ignores
            // the builder's parameters.
            for (JsonElement pool : table.getAsJsonArray("pools")) {
                for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    JsonObject item = entry.getAsJsonObject();
                    if ("minecraft:item".equals(item.get("type").getAsString())) {
                        drops.add(new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(item.get("name").getAsString()))));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return drops;
    }

    /** dropResources: the loot of a broken block, dropped into the level. */
    public static void m_49881_(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        LootParams.Builder builder = new LootParams.Builder(level).m_287286_(LootContextParams.f_81462_, blockEntity);
        state.m_60734_().m_49635_(state, builder).forEach(stack -> m_49840_(level, pos, stack));
    }

    /** popResource */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (!stack.m_41619_()) {
            // Unlike Minecraft, which also checks for the server side and the doTileDrops rule and
            // gives the item a random offset, this stub spawns it at the block's exact centre.
            level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
        }
    }
}
