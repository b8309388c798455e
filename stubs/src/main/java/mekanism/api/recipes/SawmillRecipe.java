// Stand-in for Mekanism's SawmillRecipe: one item input to a main output and a secondary output made by chance.
package mekanism.api.recipes;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import mekanism.api.recipes.ingredients.ItemStackIngredient;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public abstract class SawmillRecipe extends MekanismRecipe {
    private final ItemStackIngredient input;
    private final ItemStack mainOutput;
    private final ItemStack secondaryOutput;
    private final double secondaryChance;

    protected SawmillRecipe(ResourceLocation id, ItemStackIngredient input, ItemStack mainOutput, ItemStack secondaryOutput,
            double secondaryChance) {
        super(id, input);
        this.input = input;
        this.mainOutput = mainOutput.m_41777_();
        this.secondaryOutput = secondaryOutput.m_41777_();
        // This stub keeps any chance, while Mekanism rejects one outside 0 to 1; here a chance
        // above 1 makes the roll always succeed, and one below 0 makes it never succeed.
        this.secondaryChance = secondaryChance;
    }

    public ItemStackIngredient getInput() {
        return input;
    }

    public double getSecondaryChance() {
        return secondaryChance;
    }

    public List<ItemStack> getMainOutputDefinition() {
        return mainOutput.m_41619_() ? List.of() : List.of(mainOutput.m_41777_());
    }

    public List<ItemStack> getSecondaryOutputDefinition() {
        return secondaryOutput.m_41619_() ? List.of() : List.of(secondaryOutput.m_41777_());
    }

    /** The outputs of one operation; the secondary one is rolled when asked for. */
    public ChanceOutput getOutput(ItemStack input) {
        return new ChanceOutput(mainOutput.m_41777_(), secondaryOutput.m_41777_(), secondaryChance);
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return mainOutput.m_41777_();
    }

    public static final class ChanceOutput {
        private final ItemStack mainOutput;
        private final ItemStack secondaryOutput;
        private final double secondaryChance;

        ChanceOutput(ItemStack mainOutput, ItemStack secondaryOutput, double secondaryChance) {
            this.mainOutput = mainOutput;
            this.secondaryOutput = secondaryOutput;
            this.secondaryChance = secondaryChance;
        }

        public ItemStack getMainOutput() {
            return mainOutput.m_41777_();
        }

        /** The secondary output when the roll succeeds, else empty. */
        public ItemStack getSecondaryOutput() {
            return secondaryChance > 0 && ThreadLocalRandom.current().nextDouble() < secondaryChance
                    ? secondaryOutput.m_41777_() : ItemStack.f_41583_;
        }
    }
}
