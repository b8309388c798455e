// Stand-in for Mekanism's InfuseType: an infuse type (the infusion chemical), registered in MekanismAPI.infuseTypeRegistry().
package mekanism.api.chemical.infuse;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import net.minecraft.resources.ResourceLocation;

public final class InfuseType extends Chemical<InfuseType> {
    @Override
    public InfusionStack getStack(long amount) {
        return new InfusionStack(this, amount);
    }

    @Override
    public ResourceLocation getRegistryName() {
        return MekanismAPI.infuseTypeRegistry().getKey(this);
    }
}
