// Stand-in for Advanced AE's AdvCraftingCPUCluster: a quantum computer that makes one CPU per submitted job and removes it when done.
package net.pedroksl.advanced_ae.common.cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.me.service.CraftingService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.pedroksl.advanced_ae.common.entities.AdvCraftingBlockEntity;

public class AdvCraftingCPUCluster implements CraftingService.Cpu {
    private final HashMap<UUID, AdvCraftingCPU> activeCpus = new HashMap<>();
    private boolean isDestroyed;
    private final IGrid grid;
    @Nullable
    private final Level level;
    private final int coProcessors;
    private final IActionSource src = IActionSource.empty();
    private final List<AdvCraftingBlockEntity> blockEntities = new ArrayList<>();

    public AdvCraftingCPUCluster(IGrid grid, @Nullable Level level, int coProcessors) {
        this.grid = grid;
        this.level = level;
        this.coProcessors = coProcessors;
        ((CraftingService) grid.getCraftingService()).addCpu(this);
    }

    /** A new CPU takes the job; it is dropped again where the job is refused. */
    public ICraftingSubmitResult submitJob(IGrid grid, ICraftingPlan plan, IActionSource src,
            @Nullable ICraftingRequester requester) {
        AdvCraftingCPU cpu = new AdvCraftingCPU(this, UUID.randomUUID());
        activeCpus.put(cpu.getId(), cpu);
        ICraftingSubmitResult result = cpu.craftingLogic.trySubmitJob(grid, plan, src, requester);
        if (!result.successful()) {
            killCpu(cpu.getId(), true);
        }
        return result;
    }

    /** Removes a CPU: a forced kill always, otherwise only an idle one. */
    public void killCpu(UUID id, boolean force) {
        AdvCraftingCPU cpu = activeCpus.get(id);
        if (cpu != null && (force || cpu.craftingLogic.isIdle())) {
            activeCpus.remove(id);
        }
    }

    public Collection<AdvCraftingCPU> getActiveCPUs() {
        return List.copyOf(activeCpus.values());
    }

    /** Host: each CPU's logic saved under its id, as the world saves the quantum computer. */
    public void writeToNBT(CompoundTag data) {
        activeCpus.forEach((id, cpu) -> {
            CompoundTag logic = new CompoundTag();
            cpu.craftingLogic.writeToNBT(logic);
            data.m_128365_(id.toString(), logic);
        });
    }

    /** Host: the CPUs that writeToNBT saved, loaded again. */
    public void readFromNBT(CompoundTag data) {
        for (String id : data.m_128431_()) {
            AdvCraftingCPU cpu = new AdvCraftingCPU(this, UUID.fromString(id));
            cpu.craftingLogic.readFromNBT(data.m_128469_(id));
            activeCpus.put(cpu.getId(), cpu);
        }
    }

    public void addBlockEntity(AdvCraftingBlockEntity blockEntity) {
        blockEntities.add(blockEntity);
    }

    public void destroy() {
        if (isDestroyed) {
            return;
        }
        isDestroyed = true;
        for (AdvCraftingBlockEntity blockEntity : List.copyOf(blockEntities)) {
            blockEntity.updateStatus(null);
        }
        blockEntities.clear();
    }

    public IGrid getGrid() {
        return grid;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public int getCoProcessors() {
        return coProcessors;
    }

    public IActionSource getSrc() {
        return src;
    }

    @Override
    public boolean isActive() {
        return !isDestroyed;
    }

    /** The host saves nothing between ticks, so there is nothing to mark. */
    public void markDirty() {
    }

    /** Ticks every CPU, then removes those that are done. */
    @Override
    public void tickCpu(IEnergyService energy, CraftingService service) {
        for (AdvCraftingCPU cpu : getActiveCPUs()) {
            cpu.craftingLogic.tickCraftingLogic(energy, service);
            killCpu(cpu.getId(), false);
        }
    }

    @Override
    public long insertIntoCpu(AEKey what, long amount, Actionable mode) {
        long taken = 0;
        for (AdvCraftingCPU cpu : getActiveCPUs()) {
            taken += cpu.craftingLogic.insert(what, amount - taken, mode);
        }
        return taken;
    }
}
