// Stand-in for Mekanism's MekanismAPI: the four chemical registries, held in maps.
package mekanism.api;

import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.infuse.InfuseType;
import mekanism.api.chemical.pigment.Pigment;
import mekanism.api.chemical.slurry.Slurry;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;

public final class MekanismAPI {
    /**
     * These registries exist as soon as this class loads, while Mekanism's are made during Forge's
     * registry creation.
     */
    private static final IForgeRegistry<Gas> GASES = new ForgeRegistry<>(ResourceLocation.fromNamespaceAndPath("mekanism", "gas"));
    private static final IForgeRegistry<InfuseType> INFUSE_TYPES =
            new ForgeRegistry<>(ResourceLocation.fromNamespaceAndPath("mekanism", "infuse_type"));
    private static final IForgeRegistry<Pigment> PIGMENTS = new ForgeRegistry<>(ResourceLocation.fromNamespaceAndPath("mekanism", "pigment"));
    private static final IForgeRegistry<Slurry> SLURRIES = new ForgeRegistry<>(ResourceLocation.fromNamespaceAndPath("mekanism", "slurry"));

    private MekanismAPI() {
    }

    public static IForgeRegistry<Gas> gasRegistry() {
        return GASES;
    }

    public static IForgeRegistry<InfuseType> infuseTypeRegistry() {
        return INFUSE_TYPES;
    }

    public static IForgeRegistry<Pigment> pigmentRegistry() {
        return PIGMENTS;
    }

    public static IForgeRegistry<Slurry> slurryRegistry() {
        return SLURRIES;
    }
}
