/*
 * Registers the mod's blocks, block items, block entity types and one menu type under the
 * applied_causality namespace, then wires them together once the registries are filled. Each
 * public RegistryObject comes from one of four DeferredRegisters, whose suppliers run only when
 * Forge fires the matching registry event. register must be given the mod event bus so that those
 * registers and both listeners attach. Two block, item and block-entity triples share the same
 * classes and differ only by id, and common setup gives each block its type and ticker.
 */
package dev.garlavik.content;

import appeng.blockentity.AEBaseBlockEntity;

import dev.garlavik.block.SingularPatternProviderBlock;
import dev.garlavik.blockentity.SingularPatternProviderBlockEntity;
import dev.garlavik.menu.ProviderBindingMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class GarlaVikContent {
    /**
     * Each id is reused across the block, item and block entity registers, so a block, its item
     * and its block entity type share one registry name per triple.
     */
    private static final String SINGULAR_PATTERN_PROVIDER_ID = "singular_pattern_provider";
    private static final String CREATIVE_SINGULAR_PATTERN_PROVIDER_ID = "creative_singular_pattern_provider";

    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "applied_causality");

    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "applied_causality");

    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "applied_causality");

    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "applied_causality");

    public static final RegistryObject<SingularPatternProviderBlock> SINGULAR_PATTERN_PROVIDER =
            BLOCKS.register(SINGULAR_PATTERN_PROVIDER_ID, SingularPatternProviderBlock::new);

    /**
     * The supplier calls SINGULAR_PATTERN_PROVIDER.get(), which works only once the block exists;
     * Forge registers blocks before items, and deferring the lookup into the supplier is what lets
     * it resolve.
     */
    public static final RegistryObject<Item> SINGULAR_PATTERN_PROVIDER_ITEM =
            ITEMS.register(SINGULAR_PATTERN_PROVIDER_ID,
                    () -> new BlockItem(SINGULAR_PATTERN_PROVIDER.get(), new Item.Properties()));

    public static final RegistryObject<SingularPatternProviderBlock> CREATIVE_SINGULAR_PATTERN_PROVIDER =
            BLOCKS.register(CREATIVE_SINGULAR_PATTERN_PROVIDER_ID, SingularPatternProviderBlock::new);

    public static final RegistryObject<Item> CREATIVE_SINGULAR_PATTERN_PROVIDER_ITEM =
            ITEMS.register(CREATIVE_SINGULAR_PATTERN_PROVIDER_ID,
                    () -> new BlockItem(CREATIVE_SINGULAR_PATTERN_PROVIDER.get(), new Item.Properties()));

    /**
     * Each block entity type is built for exactly one block, so the regular and creative blocks
     * get separate types even though both construct SingularPatternProviderBlockEntity.
     */
    public static final RegistryObject<BlockEntityType<SingularPatternProviderBlockEntity>>
            SINGULAR_PATTERN_PROVIDER_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register(
            SINGULAR_PATTERN_PROVIDER_ID,
            () -> BlockEntityType.Builder.m_155273_(
                    SingularPatternProviderBlockEntity::new,
                    SINGULAR_PATTERN_PROVIDER.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<SingularPatternProviderBlockEntity>>
            CREATIVE_SINGULAR_PATTERN_PROVIDER_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register(
            CREATIVE_SINGULAR_PATTERN_PROVIDER_ID,
            () -> BlockEntityType.Builder.m_155273_(
                    SingularPatternProviderBlockEntity::new,
                    CREATIVE_SINGULAR_PATTERN_PROVIDER.get()).m_58966_(null));

    /**
     * IForgeMenuType.create builds the menu through ProviderBindingMenu::fromNetwork, so the
     * client constructs it from data the server sends when the menu opens.
     */
    public static final RegistryObject<MenuType<ProviderBindingMenu>> PROVIDER_BINDING_MENU = MENUS.register(
            "provider_binding",
            () -> IForgeMenuType.create(ProviderBindingMenu::fromNetwork));

    private GarlaVikContent() {
    }

    /**
     * Attaches all four registers and both listeners; until this runs, every RegistryObject here
     * stays unresolved and calling get() on it fails.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        MENUS.register(modEventBus);
        modEventBus.addListener(GarlaVikContent::onCommonSetup);
        modEventBus.addListener(GarlaVikContent::onCreativeTab);
    }

    private static void onCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the tab whose key equals CreativeModeTabs.f_256791_ receives the two items; every
        // other tab event is ignored.
        if (CreativeModeTabs.f_256791_.equals(event.getTabKey())) {
            event.accept(SINGULAR_PATTERN_PROVIDER_ITEM);
            event.accept(CREATIVE_SINGULAR_PATTERN_PROVIDER_ITEM);
        }
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the body to the main thread after parallel setup, by which point
        // every RegistryObject below is filled, so get() no longer throws.
        event.enqueueWork(() -> {
            SingularPatternProviderBlock block = SINGULAR_PATTERN_PROVIDER.get();
            BlockEntityType<SingularPatternProviderBlockEntity> blockEntityType =
                    SINGULAR_PATTERN_PROVIDER_BLOCK_ENTITY.get();
            // setBlockEntity receives null as its third argument and a lambda as its fourth; the
            // lambda forwards every tick it receives to the static
            // SingularPatternProviderBlockEntity.serverTick.
            block.setBlockEntity(
                    SingularPatternProviderBlockEntity.class,
                    blockEntityType,
                    null,
                    (level, pos, state, blockEntity) -> SingularPatternProviderBlockEntity.serverTick(
                            level,
                            pos,
                            state,
                            blockEntity));
            // registerBlockEntityItem ties the type to its BlockItem; both values come from
            // RegistryObjects, so this call has to stay inside the queued work.
            AEBaseBlockEntity.registerBlockEntityItem(blockEntityType, SINGULAR_PATTERN_PROVIDER_ITEM.get());

            // The creative triple repeats the same two calls with its own block, type and item,
            // and gets them nowhere else in this class.
            SingularPatternProviderBlock creativeBlock = CREATIVE_SINGULAR_PATTERN_PROVIDER.get();
            BlockEntityType<SingularPatternProviderBlockEntity> creativeBlockEntityType =
                    CREATIVE_SINGULAR_PATTERN_PROVIDER_BLOCK_ENTITY.get();
            creativeBlock.setBlockEntity(
                    SingularPatternProviderBlockEntity.class,
                    creativeBlockEntityType,
                    null,
                    (level, pos, state, blockEntity) -> SingularPatternProviderBlockEntity.serverTick(
                            level,
                            pos,
                            state,
                            blockEntity));
            AEBaseBlockEntity.registerBlockEntityItem(
                    creativeBlockEntityType,
                    CREATIVE_SINGULAR_PATTERN_PROVIDER_ITEM.get());
        });
    }
}
