// Stand-in for AE2's CraftingCPUCluster: a formed crafting CPU on a grid, with its logic and its display output.
package appeng.me.cluster.implementations;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.me.service.CraftingService;
import net.minecraft.world.level.Level;

public class CraftingCPUCluster implements CraftingService.Cpu {
    public final CraftingCpuLogic craftingLogic = new CraftingCpuLogic(this);
    private boolean isDestroyed;
    private final IGrid grid;
    @Nullable
    private final Level level;
    private final int coProcessors;
    /**
     * This stub uses an empty action source; AE2's cluster acts as a machine source of its own.
     */
    private final IActionSource src = IActionSource.empty();
    private final List<CraftingBlockEntity> blockEntities = new ArrayList<>();
    @Nullable
    private GenericStack output;

    /** Forms the CPU on the grid, with its co-processors (each one more pattern push per tick). */
    public CraftingCPUCluster(IGrid grid, @Nullable Level level, int coProcessors) {
        // This constructor registers the CPU with the service itself; AE2's crafting service finds
        // clusters from the crafting blocks on the grid.
        this.grid = grid;
        this.level = level;
        this.coProcessors = coProcessors;
        ((CraftingService) grid.getCraftingService()).addCpu(this);
    }

    public void addBlockEntity(CraftingBlockEntity blockEntity) {
        blockEntities.add(blockEntity);
    }

    public void destroy() {
        if (isDestroyed) {
            return;
        }
        isDestroyed = true;
        for (CraftingBlockEntity blockEntity : List.copyOf(blockEntities)) {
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

    /**
     * AE2's cluster reports whether its grid node is active instead.
     */
    @Override
    public boolean isActive() {
        return !isDestroyed;
    }

    /** The host saves nothing between ticks, so there is nothing to mark. */
    public void markDirty() {
    }

    public void updateOutput(@Nullable GenericStack finalOutput) {
        output = finalOutput;
    }

    /** The job output the CPU shows. */
    @Nullable
    public GenericStack getFinalJobOutput() {
        return output;
    }

    @Override
    public void tickCpu(IEnergyService energy, CraftingService service) {
        craftingLogic.tickCraftingLogic(energy, service);
    }

    @Override
    public long insertIntoCpu(AEKey what, long amount, Actionable mode) {
        return craftingLogic.insert(what, amount, mode);
    }
}
