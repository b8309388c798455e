// Stand-in for AE2's CraftingLink: ties a running job to its requester (none for a standalone job), saved with the job.
package appeng.crafting;

import java.util.UUID;

import javax.annotation.Nullable;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.stacks.AEKey;
import appeng.me.service.CraftingService;
import net.minecraft.nbt.CompoundTag;

public class CraftingLink {
    private final UUID id;
    private final boolean standalone;
    @Nullable
    private final ICraftingRequester requester;
    private boolean canceled;
    private boolean done;

    public CraftingLink(UUID id, @Nullable ICraftingRequester requester) {
        this.id = id;
        this.requester = requester;
        this.standalone = requester == null;
    }

    /** A saved link finds its requester again through the grid's crafting service. */
    public CraftingLink(CompoundTag data, @Nullable CraftingService service) {
        this.id = UUID.fromString(data.m_128461_("id"));
        this.standalone = data.m_128471_("standalone");
        this.canceled = data.m_128471_("canceled");
        this.done = data.m_128471_("done");
        this.requester = service == null ? null : service.getRequester(id);
    }

    public CompoundTag writeToNBT() {
        CompoundTag data = new CompoundTag();
        data.m_128359_("id", id.toString());
        data.m_128379_("standalone", standalone);
        data.m_128379_("canceled", canceled);
        data.m_128379_("done", done);
        return data;
    }

    public UUID getId() {
        return id;
    }

    public boolean isStandalone() {
        return standalone;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isDone() {
        return done;
    }

    public void cancel() {
        canceled = true;
    }

    public void markDone() {
        done = true;
    }

    public long insert(AEKey what, long amount, Actionable mode) {
        return requester == null ? 0 : requester.insertCraftedItems(this, what, amount, mode);
    }
}
