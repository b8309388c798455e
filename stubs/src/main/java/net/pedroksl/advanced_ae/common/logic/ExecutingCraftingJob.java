// Stand-in for Advanced AE's ExecutingCraftingJob: a running job on an Advanced AE CPU (pattern runs left, items awaited, final output owed), saved to NBT.
package net.pedroksl.advanced_ae.common.logic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingLink;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.crafting.pattern.AEProcessingPattern;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class ExecutingCraftingJob {
    private final CraftingLink link;
    private final ListCraftingInventory waitingFor;
    private final Map<IPatternDetails, TaskProgress> tasks = new LinkedHashMap<>();
    private final ElapsedTimeTracker timeTracker;
    private GenericStack finalOutput;
    private long remainingAmount;

    interface CraftingDifferenceListener {
        void onCraftingDifference(AEKey what);
    }

    private static class TaskProgress {
        private long value;
    }

    ExecutingCraftingJob(ICraftingPlan plan, CraftingDifferenceListener listener, CraftingLink link) {
        this.link = link;
        this.waitingFor = new ListCraftingInventory(listener::onCraftingDifference);
        this.timeTracker = new ElapsedTimeTracker();
        plan.patternTimes().forEach((pattern, times) -> {
            tasks.computeIfAbsent(pattern, p -> new TaskProgress()).value += times;
            // Every output the job will await is counted in advance.
            for (GenericStack output : pattern.getOutputs()) {
                timeTracker.addMaxItems(output.amount() * times, output.what().getType());
            }
        });
        this.finalOutput = plan.finalOutput();
        this.remainingAmount = finalOutput.amount();
    }

    ExecutingCraftingJob(CompoundTag data, CraftingDifferenceListener listener, AdvCraftingCPULogic cpu) {
        this.link = new CraftingLink(data.m_128469_("link"), cpu.craftingService());
        this.waitingFor = new ListCraftingInventory(listener::onCraftingDifference);
        this.waitingFor.readFromNBT(data.m_128437_("waitingFor", Tag.TAG_COMPOUND));
        this.timeTracker = new ElapsedTimeTracker(data.m_128469_("timeTracker"));
        this.finalOutput = GenericStack.readTag(data.m_128469_("finalOutput"));
        this.remainingAmount = data.m_128454_("remainingAmount");
        for (Tag entry : data.m_128437_("tasks", Tag.TAG_COMPOUND)) {
            CompoundTag task = (CompoundTag) entry;
            TaskProgress progress = new TaskProgress();
            progress.value = task.m_128454_("progress");
            // Each saved task comes back as a processing pattern in this stub, whatever kind of
            // pattern was written; AE2's job decodes every pattern from its saved definition into
            // its own kind.
            tasks.put(new AEProcessingPattern((AEItemKey) AEKey.fromTagGeneric(task.m_128469_("pattern"))), progress);
        }
    }

    CompoundTag writeToNBT() {
        CompoundTag data = new CompoundTag();
        data.m_128365_("link", link.writeToNBT());
        data.m_128365_("waitingFor", waitingFor.writeInventory());
        data.m_128365_("timeTracker", timeTracker.writeToNBT());
        data.m_128365_("finalOutput", GenericStack.writeTag(finalOutput));
        data.m_128356_("remainingAmount", remainingAmount);
        ListTag taskList = new ListTag();
        tasks.forEach((pattern, progress) -> {
            CompoundTag task = new CompoundTag();
            task.m_128365_("pattern", pattern.getDefinition().toTagGeneric());
            task.m_128356_("progress", progress.value);
            taskList.add(task);
        });
        data.m_128365_("tasks", taskList);
        return data;
    }

    CraftingLink getLink() {
        return link;
    }

    GenericStack getFinalOutput() {
        return finalOutput;
    }

    long getRemainingAmount() {
        return remainingAmount;
    }

    void reduceRemainingAmount(long amount) {
        remainingAmount -= amount;
    }

    /** Patterns with runs left; finished tasks are dropped. */
    List<IPatternDetails> getPendingPatterns() {
        tasks.values().removeIf(progress -> progress.value <= 0);
        return new ArrayList<>(tasks.keySet());
    }

    /** One run handed to a provider: its outputs are now awaited. Returns the runs left. */
    long onPatternPushed(IPatternDetails pattern) {
        for (GenericStack output : pattern.getOutputs()) {
            waitingFor.insert(output.what(), output.amount(), Actionable.MODULATE);
        }
        return --tasks.get(pattern).value;
    }

    /** Takes (or, simulated, would take) arriving items that the job awaits. */
    long takeWaitingFor(AEKey what, long amount, Actionable mode) {
        long taken = waitingFor.extract(what, amount, mode);
        if (mode == Actionable.MODULATE) {
            timeTracker.decrementItems(taken, what.getType());
        }
        return taken;
    }

    void addWaitingTo(KeyCounter out) {
        out.addAll(waitingFor.list);
    }

    void clearWaitingFor() {
        waitingFor.clear();
    }
}
