// Stand-in for Minecraft's CreativeModeTabs: the keys of the vanilla tabs.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    /** FUNCTIONAL_BLOCKS */
    public static final ResourceKey<CreativeModeTab> f_256791_ = key("functional_blocks");

    private CreativeModeTabs() {
    }

    /** Host: the keys of the tabs the host builds, each given a BuildCreativeModeTabContentsEvent. */
    public static List<ResourceKey<CreativeModeTab>> tabKeys() {
        return List.of(key("building_blocks"), key("colored_blocks"), f_256791_, key("redstone_blocks"),
                key("tools_and_utilities"), key("ingredients"));
    }

    private static ResourceKey<CreativeModeTab> key(String path) {
        return new ResourceKey<>(ResourceLocation.withDefaultNamespace("creative_mode_tab"),
                ResourceLocation.withDefaultNamespace(path));
    }
}
