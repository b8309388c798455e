// Stand-in for AE2's CraftingBlockEntity: a crafting unit block, part of a CPU cluster.
package appeng.blockentity.crafting;

import javax.annotation.Nullable;

import appeng.me.cluster.implementations.CraftingCPUCluster;

public class CraftingBlockEntity {
    @Nullable
    private CraftingCPUCluster cluster;

    /** The block is broken: its cluster comes apart. */
    public void breakCluster() {
        if (cluster != null) {
            cluster.destroy();
        }
    }

    /** Joins a cluster, or leaves it with null. */
    public void updateStatus(@Nullable CraftingCPUCluster cluster) {
        this.cluster = cluster;
        if (cluster != null) {
            cluster.addBlockEntity(this);
        }
    }

    @Nullable
    public CraftingCPUCluster getCluster() {
        return cluster;
    }
}
