/*
 * Holds one batch of outputs for a fallback process, between the time it is accepted and the time
 * it is delivered. accept requires the input holders to sum exactly to the model's per-operation
 * inputs, then queues the outputs plus the remaining items. deliver, on a later tick, offers each
 * pending amount to an insert function and keeps any shortfall. While output is pending, an insert
 * is in flight, the result is uncertain or removal has begun, the transaction counts as busy and
 * refuses new input. save and load carry the pending map and the uncertain flag through NBT.
 */
package dev.garlavik.internal.provider;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import dev.garlavik.internal.bulk.BulkLongMath;
import dev.garlavik.internal.validation.VerifiedProcessModel;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongBiFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class FallbackTransaction {
    /**
     * Insertion order is kept, so delivery and the saved outputs list follow the order in which
     * amounts were queued.
     */
    private final Map<AEKey, Long> pending = new LinkedHashMap<>();
    /**
     * Tick of the last accept or delivery pass. deliver needs a strictly later tick, so it makes
     * at most one pass per tick and never runs on the tick of an accept.
     */
    private long lastTick;
    /**
     * Set by load, so the first deliver call after loading only records the tick.
     */
    private boolean delayAfterLoad;
    private boolean delivering;
    /**
     * True from just before an insert call until its result is applied. A saved true value is
     * restored by load, and deliver refuses to run while it is set.
     */
    private boolean uncertain;
    private boolean removing;

    public boolean isBusy() {
        return !this.pending.isEmpty() || this.delivering || this.uncertain || this.removing;
    }

    public boolean isDelivering() {
        return this.delivering;
    }

    public boolean hasOutput() {
        return !this.pending.isEmpty();
    }

    public boolean accept(
            VerifiedProcessModel model,
            KeyCounter[] allInputs,
            long tick
    ) {
        if (model == null
                || allInputs == null
                || this.isBusy()) {
            return false;
        }
        var inputTotals = new LinkedHashMap<AEKey, Long>();
        var outputTotals = new LinkedHashMap<AEKey, Long>();
        // Identity set: passing the same KeyCounter twice would count its amounts twice, so a
        // repeat rejects the whole call.
        Set<KeyCounter> holders = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            for (KeyCounter holder : allInputs) {
                if (holder == null || !holders.add(holder)) {
                    return false;
                }
                for (Object2LongMap.Entry<AEKey> entry : holder) {
                    long amount = entry.getLongValue();
                    // Negative amounts reject the call. Zero amounts are skipped, so they never
                    // appear in the totals compared with the model.
                    if (amount < 0) {
                        return false;
                    }
                    if (amount > 0) {
                        inputTotals.merge(entry.getKey(), amount, BulkLongMath::checkedAdd);
                    }
                }
            }
            // Requires exact map equality. For example, if the model needs 4 iron and the holders
            // give 3 + 2 = 5, the call returns false and nothing is queued.
            if (!inputTotals.equals(model.inputsPerOperation())) {
                return false;
            }
            outputTotals.putAll(model.outputsPerOperation());
            // A key that is both an output and a remaining item is summed, so 2 + 1 queues 3.
            model.remainingItemsPerOperation().forEach(
                    (item, amount) -> outputTotals.merge(item, amount, BulkLongMath::checkedAdd)
            );
        } catch (ArithmeticException ex) {
            return false;
        }
        // State changes only after every check has passed, so a false return leaves the
        // transaction as it was.
        this.pending.putAll(outputTotals);
        this.lastTick = tick;
        this.delayAfterLoad = false;
        return true;
    }

    /**
     * insert returns the amount it accepted, which must lie in 0..offered. stateChanged runs
     * before and after each insert so the uncertain flag can be saved around the call.
     */
    public void deliver(long tick, ToLongBiFunction<AEKey, Long> insert, Runnable stateChanged) {
        if (this.delivering || this.uncertain || this.removing || this.pending.isEmpty()) {
            return;
        }
        if (this.delayAfterLoad) {
            this.delayAfterLoad = false;
            this.lastTick = tick;
            return;
        }
        if (tick <= this.lastTick) {
            return;
        }
        this.lastTick = tick;
        this.delivering = true;
        try {
            var it = this.pending.entrySet().iterator();
            // If beginRemoval is called during an insert, the loop stops after the current entry.
            while (it.hasNext() && !this.removing) {
                var entry = it.next();
                long offered = entry.getValue();
                // Marked uncertain while the sink call is in flight so a crash mid-insert is persisted.
                this.uncertain = true;
                stateChanged.run();
                long accepted = insert.applyAsLong(entry.getKey(), offered);
                // An out-of-range answer throws while uncertain is still true. The entry is then
                // neither removed nor reduced, and later deliver calls return at once.
                if (accepted < 0 || accepted > offered) {
                    throw new IllegalStateException("Fallback insertion reported invalid acceptance: " + accepted);
                }
                if (accepted == offered) {
                    it.remove();
                } else {
                    // A partial acceptance keeps the rest: offering 10 and accepting 4 leaves 6
                    // for a later tick.
                    entry.setValue(BulkLongMath.checkedSubtract(offered, accepted));
                }
                this.uncertain = false;
                stateChanged.run();
            }
        } finally {
            this.delivering = false;
        }
    }

    /**
     * Nothing in this class clears this flag, so deliver stops for good and isBusy stays true.
     */
    public void beginRemoval() {
        this.removing = true;
    }

    /**
     * Refuses while an insert is in flight. Otherwise it returns the saved state and empties
     * pending, so the outputs live only in the returned tag.
     */
    public CompoundTag takeForRemoval() {
        if (this.delivering) {
            throw new IllegalStateException("Cannot transfer fallback output with unsettled acceptance");
        }
        var tag = this.save();
        this.pending.clear();
        return tag;
    }

    /**
     * The layout is version 1, the uncertain flag, and an outputs list with one generic key tag
     * per pending key plus its amount, in queue order.
     */
    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.m_128405_("dataVersion", 1);
        tag.m_128379_("uncertain", this.uncertain);
        var outputs = new ListTag();
        this.pending.forEach((key, amount) -> {
            var entry = key.toTagGeneric();
            entry.m_128356_("amount", amount);
            outputs.add(entry);
        });
        tag.m_128365_("outputs", outputs);
        return tag;
    }

    public static FallbackTransaction load(CompoundTag tag) {
        // Accepts only version 1, an uncertain byte of 0 or 1, and an outputs list that is empty
        // or made of compounds; anything else falls through to the throw.
        if (tag.m_128425_("dataVersion", Tag.TAG_INT)
                && tag.m_128451_("dataVersion") == 1
                && tag.m_128425_("uncertain", Tag.TAG_BYTE)
                && (tag.m_128445_("uncertain") == 0 || tag.m_128445_("uncertain") == 1)
                && tag.m_128423_("outputs") instanceof ListTag outputs
                && (outputs.isEmpty() || outputs.m_7264_() == Tag.TAG_COMPOUND)) {
            var transaction = new FallbackTransaction();
            for (int i = 0; i < outputs.size(); i++) {
                var entry = outputs.m_128728_(i);
                var key = AEKey.fromTagGeneric(entry);
                long amount = entry.m_128454_("amount");
                // Each entry needs a readable key, a long amount above zero and a key not seen
                // before. Duplicate keys throw rather than merge.
                if (key == null
                        || !entry.m_128425_("amount", Tag.TAG_LONG)
                        || amount <= 0L
                        || transaction.pending.putIfAbsent(key, amount) != null) {
                    throw new IllegalArgumentException("Invalid fallback output at index " + i);
                }
            }
            transaction.uncertain = tag.m_128471_("uncertain");
            // The first deliver call after loading only records the tick, so delivery resumes on a
            // later tick.
            transaction.delayAfterLoad = true;
            return transaction;
        }
        throw new IllegalArgumentException("Unsupported or malformed fallback transaction");
    }
}
