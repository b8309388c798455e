// Stand-in for Advanced AE's AdvCraftingCPULogic: runs a crafting job on one Advanced AE CPU (pushes patterns, takes arriving items, finishes, saves).
package net.pedroksl.advanced_ae.common.logic;

import java.util.UUID;

import javax.annotation.Nullable;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.crafting.CraftingLink;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.crafting.execution.CraftingSubmitResult;
import net.pedroksl.advanced_ae.common.cluster.AdvCraftingCPU;
import appeng.me.service.CraftingService;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

public class AdvCraftingCPULogic {
    private final AdvCraftingCPU cpu;
    @Nullable
    private ExecutingCraftingJob job;
    private final ListCraftingInventory inventory = new ListCraftingInventory(this::postChange);

    public AdvCraftingCPULogic(AdvCraftingCPU cpu) {
        this.cpu = cpu;
    }

    /** Takes the plan's items from grid storage into the CPU and starts the job. */
    public ICraftingSubmitResult trySubmitJob(IGrid grid, ICraftingPlan plan, IActionSource src,
            @Nullable ICraftingRequester requester) {
        if (job != null || !cpu.isActive()) {
            return CraftingSubmitResult.CPU_BUSY;
        }
        MEStorage storage = grid.getStorageService().getInventory();
        for (Object2LongMap.Entry<AEKey> used : plan.usedItems()) {
            if (storage.extract(used.getKey(), used.getLongValue(), Actionable.SIMULATE, src) < used.getLongValue()) {
                return CraftingSubmitResult.MISSING_INGREDIENT;
            }
        }
        for (Object2LongMap.Entry<AEKey> used : plan.usedItems()) {
            inventory.insert(used.getKey(), storage.extract(used.getKey(), used.getLongValue(), Actionable.MODULATE, src),
                    Actionable.MODULATE);
        }
        CraftingLink link = new CraftingLink(UUID.randomUUID(), requester);
        if (requester != null) {
            ((CraftingService) grid.getCraftingService()).addRequester(link.getId(), requester);
        }
        job = new ExecutingCraftingJob(plan, this::postChange, link);
        cpu.updateOutput(plan.finalOutput());
        cpu.markDirty();
        return CraftingSubmitResult.successful(link);
    }

    public void tickCraftingLogic(IEnergyService energyService, CraftingService craftingService) {
        if (!cpu.isActive()) {
            return;
        }
        if (job == null) {
            storeItems();
            return;
        }
        if (job.getLink().isCanceled()) {
            cancel();
            return;
        }
        int remainingOperations = cpu.getCoProcessors() + 1;
        while (remainingOperations > 0) {
            int pushed = executeCrafting(remainingOperations, craftingService, energyService, cpu.getLevel());
            if (pushed <= 0) {
                break;
            }
            remainingOperations -= pushed;
        }
    }

    /** Pushes up to maxPatterns pattern runs to free providers; returns how many went. */
    public int executeCrafting(int maxPatterns, CraftingService craftingService, IEnergyService energyService,
            Level level) {
        // energyService is never read here, so a push draws no grid power; AE2's crafting CPU
        // logic spends energy for each pattern it pushes and stops pushing when the grid cannot
        // supply it.
        ExecutingCraftingJob job = this.job;
        if (job == null) {
            return 0;
        }
        int pushed = 0;
        for (IPatternDetails pattern : job.getPendingPatterns()) {
            for (ICraftingProvider provider : craftingService.getProviders(pattern)) {
                boolean runsLeft = true;
                while (runsLeft && pushed < maxPatterns && !provider.isBusy()) {
                    KeyCounter[] inputs = extractPatternInputs(pattern, level);
                    if (inputs == null) {
                        break;
                    }
                    if (!provider.pushPattern(pattern, inputs)) {
                        returnInputs(inputs);
                        break;
                    }
                    runsLeft = job.onPatternPushed(pattern) > 0;
                    pushed++;
                }
                if (!runsLeft || pushed >= maxPatterns) {
                    break;
                }
            }
        }
        if (pushed > 0) {
            cpu.markDirty();
        }
        return pushed;
    }

    @Nullable
    private KeyCounter[] extractPatternInputs(IPatternDetails pattern, Level level) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        KeyCounter[] holders = new KeyCounter[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            holders[i] = new KeyCounter();
            for (GenericStack possible : inputs[i].getPossibleInputs()) {
                long amount = possible.amount() * inputs[i].getMultiplier();
                if (inputs[i].isValid(possible.what(), level)
                        && inventory.extract(possible.what(), amount, Actionable.SIMULATE) == amount) {
                    holders[i].add(possible.what(), inventory.extract(possible.what(), amount, Actionable.MODULATE));
                    break;
                }
            }
            if (holders[i].isEmpty()) {
                returnInputs(holders);
                return null;
            }
        }
        return holders;
    }

    private void returnInputs(KeyCounter[] holders) {
        for (KeyCounter holder : holders) {
            if (holder != null) {
                for (Object2LongMap.Entry<AEKey> entry : holder) {
                    inventory.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE);
                }
            }
        }
    }

    /** Items arriving from the grid that the job awaits; the final output goes to the requester. */
    public long insert(AEKey what, long amount, Actionable type) {
        if (job == null || what == null) {
            return 0;
        }
        long accepted = job.takeWaitingFor(what, amount, type);
        if (accepted > 0 && type == Actionable.MODULATE) {
            if (what.matches(job.getFinalOutput())) {
                job.reduceRemainingAmount(accepted);
                long delivered = job.getLink().isStandalone() ? 0 : job.getLink().insert(what, accepted, Actionable.MODULATE);
                inventory.insert(what, accepted - delivered, Actionable.MODULATE);
                postChange(what);
                if (job.getRemainingAmount() <= 0) {
                    finishJob(true);
                }
            } else {
                inventory.insert(what, accepted, Actionable.MODULATE);
            }
            cpu.markDirty();
        }
        return accepted;
    }

    private void finishJob(boolean success) {
        if (success) {
            job.getLink().markDone();
        } else {
            job.getLink().cancel();
        }
        job.clearWaitingFor();
        job = null;
        cpu.updateOutput(null);
        storeItems();
        cpu.markDirty();
    }

    public void cancel() {
        if (job == null) {
            return;
        }
        job.getLink().cancel();
        finishJob(false);
    }

    /** Returns the CPU's items to grid storage. */
    public void storeItems() {
        IGrid grid = cpu.getGrid();
        if (grid == null) {
            return;
        }
        MEStorage storage = grid.getStorageService().getInventory();
        for (AEKey what : inventory.list.keySet().toArray(AEKey[]::new)) {
            long stored = inventory.extract(what, Long.MAX_VALUE, Actionable.SIMULATE);
            inventory.extract(what, storage.insert(what, stored, Actionable.MODULATE, cpu.getSrc()), Actionable.MODULATE);
        }
    }

    public void readFromNBT(CompoundTag data) {
        inventory.readFromNBT(data.m_128437_("inventory", Tag.TAG_COMPOUND));
        job = data.m_128425_("job", Tag.TAG_COMPOUND)
                ? new ExecutingCraftingJob(data.m_128469_("job"), this::postChange, this)
                : null;
    }

    public void writeToNBT(CompoundTag data) {
        data.m_128365_("inventory", inventory.writeInventory());
        if (job != null) {
            data.m_128365_("job", job.writeToNBT());
        }
    }

    /** What the CPU holds and awaits, as its status screen lists it. */
    public void getAllItems(KeyCounter out) {
        out.addAll(inventory.list);
        if (job != null) {
            job.addWaitingTo(out);
        }
    }

    /** Nothing left to run or to return: the CPU may be removed. */
    public boolean isIdle() {
        return job == null && inventory.list.isEmpty();
    }

    public long getStored(AEKey what) {
        return inventory.list.get(what);
    }

    @Nullable
    CraftingService craftingService() {
        IGrid grid = cpu.getGrid();
        return grid == null ? null : (CraftingService) grid.getCraftingService();
    }

    private void postChange(AEKey what) {
        cpu.markDirty();
    }
}
