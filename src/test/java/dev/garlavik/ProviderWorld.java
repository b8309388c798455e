package dev.garlavik;

import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import dev.garlavik.blockentity.SingularPatternProviderBlockEntity;
import dev.garlavik.content.GarlaVikContent;
import dev.garlavik.internal.provider.ProviderPatternStatus;
import dev.garlavik.internal.validation.ValidationDiagnostic;
import dev.garlavik.menu.ProviderBindingMenu;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Test fixture: a started server, by default with the bundled smelting rules and one smelting recipe
 * (raw iron to iron ingot), a level on it and a player, with the steps a player takes.
 */
public final class ProviderWorld implements AutoCloseable {
    public static final BlockPos POS = new BlockPos(0, 64, 0);
    public static final ResourceLocation RECIPE = ResourceLocation.withDefaultNamespace("iron_ingot_from_smelting_raw_iron");
    public final Path config;
    public final MinecraftServer server;
    public final Level level;
    public final ServerPlayer player;

    public ProviderWorld() {
        this(List.of(new SmeltingRecipe(RECIPE, Ingredient.of(GameHost.item("minecraft:raw_iron")),
                new ItemStack(GameHost.item("minecraft:iron_ingot")))), config -> GameHost.bundledRule(config, "smelting.toml"));
    }

    /** A started server holding these recipes, with the rule files that rules writes into its config folder. */
    public ProviderWorld(List<? extends Recipe<?>> recipes, Consumer<Path> rules) {
        GameHost.start();
        config = GameHost.configDir("provider");
        rules.accept(config);
        server = GameHost.startServer(recipes);
        level = new Level(server);
        player = new ServerPlayer(level);
    }

    public static AEItemKey key(String id) {
        return AEItemKey.of(GameHost.item(id));
    }

    public static ItemStack stack(String id) {
        return new ItemStack(GameHost.item(id));
    }

    /** A processing pattern: one raw iron to one iron ingot. */
    public static ItemStack smeltingPattern() {
        return PatternDetailsHelper.encodeProcessingPattern(
                new GenericStack[] {new GenericStack(key("minecraft:raw_iron"), 1)},
                new GenericStack[] {new GenericStack(key("minecraft:iron_ingot"), 1)});
    }

    public SingularPatternProviderBlockEntity place(BlockPos pos, boolean creative) {
        Block block = creative ? GarlaVikContent.CREATIVE_SINGULAR_PATTERN_PROVIDER.get()
                : GarlaVikContent.SINGULAR_PATTERN_PROVIDER.get();
        level.m_7731_(pos, block.m_49966_(), 3);
        return (SingularPatternProviderBlockEntity) level.m_7702_(pos);
    }

    /** The player right-clicks the block. */
    public ProviderBindingMenu open(BlockPos pos) {
        level.m_8055_(pos).m_60664_(level, player, InteractionHand.MAIN_HAND, new BlockHitResult(pos));
        return (ProviderBindingMenu) player.f_36096_;
    }

    /** The player puts the stack into hotbar slot 1 to 8 and shift-clicks it into the open menu. */
    public void shiftClick(int hotbarSlot, ItemStack stack) {
        player.m_150109_().m_6836_(hotbarSlot, stack);
        player.f_36096_.m_150399_(40 + hotbarSlot, 0, ClickType.QUICK_MOVE, player);
    }

    /** Opens the provider and shift-clicks the stacks in. */
    public SingularPatternProviderBlockEntity install(BlockPos pos, ItemStack... stacks) {
        open(pos);
        for (ItemStack stack : stacks) {
            shiftClick(1, stack);
        }
        return (SingularPatternProviderBlockEntity) level.m_7702_(pos);
    }

    public void tick() {
        level.m_8793_(() -> true);
    }

    public static List<ValidationDiagnostic> diagnostics(SingularPatternProviderBlockEntity provider) {
        return provider.getPatternStatuses().stream().map(ProviderPatternStatus::diagnostic).toList();
    }

    public static long stored(SingularPatternProviderBlockEntity provider, String id) {
        return provider.getMainNode().getGrid().getStorageService().getInventory().getAvailableStacks().get(key(id));
    }

    @Override
    public void close() {
        GameHost.stopServer(server);
    }
}
