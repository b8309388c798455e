// Stand-in for Mekanism's Slurry: a slurry, registered in MekanismAPI.slurryRegistry().
package mekanism.api.chemical.slurry;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import net.minecraft.resources.ResourceLocation;

public final class Slurry extends Chemical<Slurry> {
    @Override
    public SlurryStack getStack(long amount) {
        return new SlurryStack(this, amount);
    }

    @Override
    public ResourceLocation getRegistryName() {
        return MekanismAPI.slurryRegistry().getKey(this);
    }
}
