// Stand-in for Mekanism's Chemical: a registered gas, infuse type, pigment or slurry, compared by identity.
package mekanism.api.chemical;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public abstract class Chemical<CHEMICAL extends Chemical<CHEMICAL>> {
    /** A stack of this chemical with the given amount. */
    public abstract ChemicalStack<CHEMICAL> getStack(long amount);

    /** The id in this chemical's registry, null while unregistered. */
    @Nullable
    public abstract ResourceLocation getRegistryName();

    @Override
    public String toString() {
        return String.valueOf(getRegistryName());
    }
}
