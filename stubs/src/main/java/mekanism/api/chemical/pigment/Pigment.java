// Stand-in for Mekanism's Pigment: a pigment, registered in MekanismAPI.pigmentRegistry().
package mekanism.api.chemical.pigment;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import net.minecraft.resources.ResourceLocation;

public final class Pigment extends Chemical<Pigment> {
    @Override
    public PigmentStack getStack(long amount) {
        return new PigmentStack(this, amount);
    }

    @Override
    public ResourceLocation getRegistryName() {
        return MekanismAPI.pigmentRegistry().getKey(this);
    }
}
