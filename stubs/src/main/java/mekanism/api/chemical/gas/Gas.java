// Stand-in for Mekanism's Gas: a gas, registered in MekanismAPI.gasRegistry().
package mekanism.api.chemical.gas;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import net.minecraft.resources.ResourceLocation;

public final class Gas extends Chemical<Gas> {
    @Override
    public GasStack getStack(long amount) {
        return new GasStack(this, amount);
    }

    @Override
    public ResourceLocation getRegistryName() {
        return MekanismAPI.gasRegistry().getKey(this);
    }
}
