// Stand-in for Applied Mekanistics' MekanismKey: an AE key for one Mekanism chemical, compared by value and saved to NBT.
package me.ramidzkh.mekae2.ae2;

import java.util.Objects;

import javax.annotation.Nullable;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.ChemicalType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

public final class MekanismKey extends AEKey {
    static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("appmek", "chemical")) {
        @Override
        public AEKey loadKeyFromTag(CompoundTag tag) {
            int form = tag.m_128445_("t");
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
            if (form < 0 || form >= ChemicalType.values().length || id == null) {
                return null;
            }
            Chemical<?> chemical = registry(ChemicalType.values()[form]).getValue(id);
            return chemical == null ? null : of(chemical.getStack(1));
        }
    };

    /** The chemical at amount 1: the key holds no amount. */
    private final ChemicalStack<?> stack;

    private MekanismKey(ChemicalStack<?> stack) {
        this.stack = stack;
    }

    /** The key of a stack's chemical, null for an empty stack. */
    @Nullable
    public static MekanismKey of(ChemicalStack<?> stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        ChemicalStack<?> one = stack.copy();
        one.setAmount(1);
        return new MekanismKey(one);
    }

    /** A copy of the chemical at amount 1. */
    public ChemicalStack<?> getStack() {
        return stack.copy();
    }

    /** 0 gas, 1 infusion, 2 pigment, 3 slurry. */
    public int getForm() {
        return ChemicalType.getTypeFor(stack).ordinal();
    }

    private static IForgeRegistry<? extends Chemical<?>> registry(ChemicalType type) {
        return switch (type) {
            case GAS -> MekanismAPI.gasRegistry();
            case INFUSION -> MekanismAPI.infuseTypeRegistry();
            case PIGMENT -> MekanismAPI.pigmentRegistry();
            case SLURRY -> MekanismAPI.slurryRegistry();
        };
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public ResourceLocation getId() {
        return Objects.requireNonNull(stack.getType().getRegistryName(), "unregistered chemical");
    }

    @Override
    public CompoundTag toTag() {
        CompoundTag data = new CompoundTag();
        data.m_128344_("t", (byte) getForm());
        data.m_128359_("id", getId().toString());
        return data;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof MekanismKey key && stack.getType() == key.stack.getType()
                && getForm() == key.getForm();
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(stack.getType());
    }
}
