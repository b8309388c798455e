/*
 * Registers test items, fluids and Mekanism chemicals in the mektest namespace the first time the
 * class is used, then gives helpers that build Mekanism recipe ingredients, AE2 generic stacks,
 * encoded processing patterns and a level with a chosen set of recipes. MekanismFamiliesTest
 * builds its recipes and expected models from these pieces. mods and currentMods write and read
 * the global mod list that the compatibility gates check. bundledRegistry builds a fresh adapter
 * registry for whatever mod list is set, while resolve uses the registry made when the game
 * started, so only bundledRegistry sees changes made by mods.
 */
package dev.garlavik.internal.registry;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;
import dev.garlavik.api.process.PatternContext;
import dev.garlavik.internal.config.ConfiguredRuleSnapshot;
import dev.garlavik.internal.validation.ValidationResult;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import me.ramidzkh.mekae2.ae2.MekanismKey;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.infuse.InfuseType;
import mekanism.api.chemical.pigment.Pigment;
import mekanism.api.chemical.slurry.Slurry;
import mekanism.common.recipe.ingredient.creator.FluidStackIngredientCreator.SingleFluidStackIngredient;
import mekanism.common.recipe.ingredient.creator.GasStackIngredientCreator.SingleGasStackIngredient;
import mekanism.common.recipe.ingredient.creator.ItemStackIngredientCreator.SingleItemStackIngredient;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/** Test content for the Mekanism families: items, fluids, chemicals, patterns and a level. */
final class MekanismFixture {
    /**
     * These registrations run in static initialization, once per class load; PATTERN is the item
     * that carries encoded pattern data in pattern().
     */
    static final Item ORE = item("ore"), RAW = item("raw"), DUST = item("dust"), INGOT = item("ingot"),
            ENRICHED = item("enriched"), LOG = item("log"), PLANKS = item("planks"), SAWDUST = item("sawdust"),
            SULFUR = item("sulfur"), SALT = item("salt"), COAL = item("coal"),
            CRYSTAL = item("crystal"), SUBSTRATE = item("substrate"), PATTERN = item("pattern");
    static final Fluid WATER = fluid("water"), LIQUID_HYDROGEN = fluid("liquid_hydrogen");
    /**
     * Each gas is registered in Mekanism's gas registry under its own path, so no path repeats
     * within any one registry.
     */
    static final Gas HYDROGEN = chemical(MekanismAPI.gasRegistry(), "hydrogen", new Gas()),
            OXYGEN = chemical(MekanismAPI.gasRegistry(), "oxygen", new Gas()),
            CHLORINE = chemical(MekanismAPI.gasRegistry(), "chlorine", new Gas()),
            HYDROGEN_CHLORIDE = chemical(MekanismAPI.gasRegistry(), "hydrogen_chloride", new Gas()),
            SULFUR_DIOXIDE = chemical(MekanismAPI.gasRegistry(), "sulfur_dioxide", new Gas()),
            WASTE = chemical(MekanismAPI.gasRegistry(), "waste", new Gas()),
            PLUTONIUM = chemical(MekanismAPI.gasRegistry(), "plutonium", new Gas()),
            ETHENE = chemical(MekanismAPI.gasRegistry(), "ethene", new Gas());
    static final InfuseType CARBON = chemical(MekanismAPI.infuseTypeRegistry(), "carbon", new InfuseType());
    static final Pigment RED = chemical(MekanismAPI.pigmentRegistry(), "red", new Pigment()),
            BLUE = chemical(MekanismAPI.pigmentRegistry(), "blue", new Pigment()),
            PURPLE = chemical(MekanismAPI.pigmentRegistry(), "purple", new Pigment());
    static final Slurry DIRTY = chemical(MekanismAPI.slurryRegistry(), "dirty", new Slurry()),
            CLEAN = chemical(MekanismAPI.slurryRegistry(), "clean", new Slurry());

    private MekanismFixture() {
    }

    /**
     * For example, id("crushing/ingot") gives mektest:crushing/ingot, used for both registered
     * content and recipe ids.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mektest", path);
    }

    private static Item item(String path) {
        Item item = new Item(new Item.Properties());
        ForgeRegistries.ITEMS.register(id(path), item);
        return item;
    }

    private static Fluid fluid(String path) {
        Fluid fluid = new Fluid();
        ForgeRegistries.FLUIDS.register(id(path), fluid);
        return fluid;
    }

    /**
     * Returns the instance it was given, so each field holds the very object stored in the
     * registry.
     */
    private static <C extends Chemical<C>> C chemical(IForgeRegistry<C> registry, String path, C chemical) {
        registry.register(id(path), chemical);
        return chemical;
    }

    /** The mod list the compatibility gates read: ae2, plus mekanism at the given version and appmek if asked. */
    static void mods(String mekanismVersion, boolean appliedMekanistics) {
        // ae2 and mekanism are always present; only the Mekanism version changes between calls.
        Map<String, String> mods = new LinkedHashMap<>(Map.of("ae2", "15.2.1", "mekanism", mekanismVersion));
        if (appliedMekanistics) {
            mods.put("appmek", "1.4.3");
        }
        // Replaces the whole list, so any mod not named here, appmek included, disappears until
        // the list is set again.
        LoadingModList.of(mods);
    }

    /** The mod list as it is now, to set again afterwards. */
    static Map<String, String> currentMods() {
        Map<String, String> mods = new LinkedHashMap<>();
        // Copies each loaded mod's id and version; the LinkedHashMap keeps the loading list's
        // order.
        LoadingModList.get().getMods().forEach(mod -> mods.put(mod.getModId(), mod.getVersion()));
        return mods;
    }

    /**
     * The amount is per operation; the ingredient matches only this exact item.
     */
    static SingleItemStackIngredient items(Item item, int amount) {
        return new SingleItemStackIngredient(Ingredient.of(item), amount);
    }

    static SingleFluidStackIngredient fluids(Fluid fluid, int amount) {
        return new SingleFluidStackIngredient(new FluidStack(fluid, amount));
    }

    /**
     * Gas amounts are long, unlike the int amounts for items and fluids.
     */
    static SingleGasStackIngredient gas(Gas gas, long amount) {
        return new SingleGasStackIngredient(gas.getStack(amount));
    }

    static ItemStack stack(Item item, int count) {
        return new ItemStack(item, count);
    }

    static GenericStack of(Item item, long amount) {
        return new GenericStack(AEItemKey.of(item), amount);
    }

    static GenericStack of(Fluid fluid, long amount) {
        return new GenericStack(AEFluidKey.of(fluid), amount);
    }

    /**
     * The key comes from a stack of 1, so it identifies only the chemical; the amount is held
     * separately, so of(SULFUR_DIOXIDE, 100) is the sulfur dioxide key with amount 100.
     */
    static GenericStack of(Chemical<?> chemical, long amount) {
        return new GenericStack(MekanismKey.of(chemical.getStack(1)), amount);
    }

    /** A processing pattern item encoded with these stacks and decoded as AE2 does. */
    static AEProcessingPattern pattern(List<GenericStack> inputs, List<GenericStack> outputs) {
        // Encodes the stacks into the data of a PATTERN stack, then decodes that stack through its
        // AE2 item key, so the test reads the pattern the same way a provider would.
        ItemStack encoded = new ItemStack(PATTERN, 1, AEProcessingPattern.encode(
                inputs.toArray(GenericStack[]::new), outputs.toArray(GenericStack[]::new)));
        return new AEProcessingPattern(AEItemKey.of(encoded));
    }

    /** A level whose recipe manager holds the given recipes, with the pattern. */
    static PatternContext context(AEProcessingPattern pattern, List<? extends Recipe<?>> recipes) {
        // A new manager for each call, holding only the given recipes, so a test's recipe list
        // cannot leak into another test.
        RecipeManager recipeManager = new RecipeManager();
        recipeManager.replaceRecipes(recipes);
        return new PatternContext(new Level(recipeManager), pattern);
    }

    /** The bundled adapters, registered for the current mod list as common setup does, then frozen. */
    static BulkRecipeAdapterRegistry bundledRegistry() {
        // A registry separate from the game's, filled for the mod list set at this moment.
        BulkRecipeAdapterRegistry registry = new BulkRecipeAdapterRegistry();
        ProcessAdapterRegistrationLifecycle.registerBundledAdapters(registry);
        // Frozen as common setup leaves it, so it matches what resolution sees in the game.
        registry.freeze();
        return registry;
    }

    /** The pattern resolved through the started game's adapters, with no configured rules. */
    static ValidationResult resolve(PatternContext context) {
        // Uses the registry built at game start, so mods() calls made later do not affect it.
        return ProcessModelResolver.resolve(ProcessAdapterRegistrationLifecycle.registry(), context, ConfiguredRuleSnapshot.empty());
    }

    /** Per-key sums of the stacks, as a model's per-operation amounts. */
    static Map<AEKey, Long> amounts(List<GenericStack> stacks) {
        Map<AEKey, Long> amounts = new HashMap<>();
        // Merging adds amounts that share a key, so hydrogen 1 and hydrogen 2 give hydrogen 3; a
        // HashMap also makes the order of the stacks irrelevant.
        stacks.forEach(stack -> amounts.merge(stack.what(), stack.amount(), Long::sum));
        return amounts;
    }
}
