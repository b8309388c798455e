// Stand-in for Advanced AE's AdvCraftingBlockEntity: a quantum computer block, part of a CPU cluster.
package net.pedroksl.advanced_ae.common.entities;

import javax.annotation.Nullable;

import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPUCluster;

public class AdvCraftingBlockEntity {
    @Nullable
    private AdvCraftingCPUCluster cluster;

    /** The block is broken: its cluster comes apart. */
    public void breakCluster() {
        if (cluster != null) {
            cluster.destroy();
        }
    }

    /** Joins a cluster, or leaves it with null. */
    public void updateStatus(@Nullable AdvCraftingCPUCluster cluster) {
        this.cluster = cluster;
        if (cluster != null) {
            cluster.addBlockEntity(this);
        }
    }

    @Nullable
    public AdvCraftingCPUCluster getCluster() {
        return cluster;
    }
}
