package dev.garlavik.internal.cpu;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingLink;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.me.Grid;
import appeng.me.GridNode;

import dev.garlavik.GameHost;
import dev.garlavik.internal.provider.IBulkCraftingProvider;
import dev.garlavik.internal.validation.TestModels;
import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/**
 * A grid with a provider of a verified smelting model (raw iron to iron ingot), a requester, and
 * the per-grid dispatch budget that the mod (started by the test host) registers at common setup, for crafting CPU tests run through the weaving class loader.
 */
final class CpuFixture {
    static final AEItemKey RAW = TestModels.key("raw_iron");
    static final AEItemKey INGOT = TestModels.key("iron_ingot");
    static final IPatternDetails PATTERN;

    static {
        GameHost.start();
        var tag = AEProcessingPattern.encode(new GenericStack[] {new GenericStack(RAW, 1)},
                new GenericStack[] {new GenericStack(INGOT, 1)});
        PATTERN = new AEProcessingPattern(AEItemKey.of(new ItemStack(TestModels.item("processing_pattern"), 1, tag)));
    }

    final Grid grid = new Grid();
    final Provider provider = new Provider();
    final Requester requester = new Requester();

    CpuFixture() {
        new GridNode(Map.of(ICraftingProvider.class, provider)).setGrid(grid);
    }

    void store(AEKey what, long amount) {
        grid.getStorageService().getInventory().insert(what, amount, Actionable.MODULATE, IActionSource.empty());
    }

    long stored(AEKey what) {
        return grid.getStorageService().getInventory().extract(what, Long.MAX_VALUE, Actionable.SIMULATE,
                IActionSource.empty());
    }

    /** Ingots from raw iron, one smelting per ingot. */
    static ICraftingPlan plan(long ingots) {
        return plan(PATTERN, RAW, INGOT, ingots);
    }

    static ICraftingPlan plan(IPatternDetails pattern, AEKey input, AEKey output, long times) {
        var used = new KeyCounter();
        used.add(input, times);
        return new Plan(new GenericStack(output, times), used, Map.of(pattern, times));
    }

    /** One server tick of the grid: its services' start-tick, then the CPUs at the tick's end. */
    void tick() {
        grid.onServerStartTick();
        grid.onServerEndTick();
    }

    record Plan(GenericStack finalOutput, KeyCounter usedItems, Map<IPatternDetails, Long> patternTimes)
            implements ICraftingPlan {
    }

    /** Offers the verified model; refuses single pushes, so only bulk dispatch can make progress. */
    static final class Provider implements ICraftingProvider, IBulkCraftingProvider {
        final VerifiedProcessModel model = TestModels.model(RAW, 1, INGOT, 1);
        int pushes;

        @Override
        public List<IPatternDetails> getAvailablePatterns() {
            return List.of(PATTERN);
        }

        @Override
        public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
            pushes++;
            return false;
        }

        @Override
        public boolean isBusy() {
            return false;
        }

        @Override
        public Optional<VerifiedProcessModel> getVerifiedProcessModel(IPatternDetails pattern) {
            return pattern.equals(PATTERN) ? Optional.of(model) : Optional.empty();
        }

        @Override
        public long getMaxBulkOperations() {
            return Long.MAX_VALUE;
        }
    }

    /** Takes up to its capacity; runs onDelivery inside each real delivery. */
    static final class Requester implements ICraftingRequester {
        final KeyCounter received = new KeyCounter();
        long capacity = Long.MAX_VALUE;
        Runnable onDelivery = () -> {};

        @Override
        public long insertCraftedItems(CraftingLink link, AEKey what, long amount, Actionable mode) {
            long taken = Math.min(amount, capacity);
            if (mode == Actionable.MODULATE) {
                onDelivery.run();
                capacity -= taken;
                received.add(what, taken);
            }
            return taken;
        }
    }
}
