// Stand-in for AE2's CraftingService: the grid's pattern providers, crafting CPUs (ticked at the server tick's end) and job requesters.
package appeng.me.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridService;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridServiceProvider;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.AEKey;

public class CraftingService implements ICraftingService, IGridService, IGridServiceProvider {
    /** A crafting CPU as the service ticks it and hands it arriving items. */
    public interface Cpu {
        boolean isActive();

        void tickCpu(IEnergyService energy, CraftingService service);

        long insertIntoCpu(AEKey what, long amount, Actionable mode);
    }

    private final IGrid grid;
    private final List<ICraftingProvider> providers = new ArrayList<>();
    private final List<Cpu> cpus = new ArrayList<>();
    private final Map<UUID, ICraftingRequester> requesters = new HashMap<>();

    public CraftingService(IGrid grid) {
        this.grid = grid;
    }

    /** A node that joins the grid brings its crafting provider, if it has one. */
    @Override
    public void addNode(IGridNode node) {
        ICraftingProvider provider = node.getService(ICraftingProvider.class);
        if (provider != null && !providers.contains(provider)) {
            providers.add(provider);
        }
    }

    @Override
    public void removeNode(IGridNode node) {
        providers.remove(node.getService(ICraftingProvider.class));
    }

    /** Patterns are read from the providers on each lookup, so a refresh only re-adds a known node. */
    @Override
    public void refreshNodeCraftingProvider(IGridNode node) {
        if (node.getGrid() == grid) {
            addNode(node);
        }
    }

    /** The providers that currently offer the pattern. */
    public Iterable<ICraftingProvider> getProviders(IPatternDetails pattern) {
        List<ICraftingProvider> result = new ArrayList<>();
        for (ICraftingProvider provider : providers) {
            if (provider.getAvailablePatterns().contains(pattern)) {
                result.add(provider);
            }
        }
        return result;
    }

    public void addCpu(Cpu cpu) {
        cpus.add(cpu);
    }

    public void addRequester(UUID linkId, ICraftingRequester requester) {
        requesters.put(linkId, requester);
    }

    public ICraftingRequester getRequester(UUID linkId) {
        return requesters.get(linkId);
    }

    /** Items entering the grid go first to the CPUs waiting for them; returns what they took. */
    public long insertIntoCpus(AEKey what, long amount, Actionable mode) {
        long taken = 0;
        for (Cpu cpu : List.copyOf(cpus)) {
            if (taken < amount && cpu.isActive()) {
                taken += cpu.insertIntoCpu(what, amount - taken, mode);
            }
        }
        return taken;
    }

    @Override
    public void onServerEndTick() {
        cpus.removeIf(cpu -> !cpu.isActive());
        IEnergyService energy = grid.getService(IEnergyService.class);
        for (Cpu cpu : List.copyOf(cpus)) {
            cpu.tickCpu(energy, this);
        }
    }
}
