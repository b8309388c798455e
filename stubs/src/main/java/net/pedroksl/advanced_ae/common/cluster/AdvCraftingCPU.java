// Stand-in for Advanced AE's AdvCraftingCPU: one of the CPUs a quantum computer cluster creates per job.
package net.pedroksl.advanced_ae.common.cluster;

import java.util.UUID;

import javax.annotation.Nullable;

import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.GenericStack;
import net.minecraft.world.level.Level;
import net.pedroksl.advanced_ae.common.logic.AdvCraftingCPULogic;

public class AdvCraftingCPU {
    public final AdvCraftingCPULogic craftingLogic = new AdvCraftingCPULogic(this);
    private final AdvCraftingCPUCluster cluster;
    private final UUID id;
    @Nullable
    private GenericStack output;

    public AdvCraftingCPU(AdvCraftingCPUCluster cluster, UUID id) {
        this.cluster = cluster;
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public IGrid getGrid() {
        return cluster.getGrid();
    }

    @Nullable
    public Level getLevel() {
        return cluster.getLevel();
    }

    public int getCoProcessors() {
        return cluster.getCoProcessors();
    }

    public IActionSource getSrc() {
        return cluster.getSrc();
    }

    public boolean isActive() {
        return cluster.isActive();
    }

    public void markDirty() {
        cluster.markDirty();
    }

    public void updateOutput(@Nullable GenericStack finalOutput) {
        output = finalOutput;
    }
}
