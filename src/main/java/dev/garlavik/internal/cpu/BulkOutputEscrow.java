/*
 * Keeps a per-key long amount of held output in first-insertion order and serializes it as a
 * version-tagged list of key tags, each with a "#" amount. add and remove change one key through
 * BulkLongMath's checked arithmetic, entries returns an unmodifiable snapshot, and readFromNBT
 * replaces the whole map only after every entry has decoded.
 */
package dev.garlavik.internal.cpu;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import dev.garlavik.internal.bulk.BulkLongMath;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Persistent bulk output ownership. Every mutation is checked before any visible change becomes
 * observable outside the value object.
 */
public final class BulkOutputEscrow implements IBulkOutputEscrow {
  public static final int DATA_VERSION = 1;

  private static final String NBT_DATA_VERSION = "dataVersion";
  private static final String NBT_OUTPUTS = "bulkOutputEscrow";
  /**
   * Only positive amounts are stored: add skips 0, remove drops a key that reaches 0 and decoding
   * rejects amounts of 0 or less, so isEmpty means nothing is held.
   */
  private final Map<AEKey, Long> amounts = new LinkedHashMap<>();

  @Override
  public long get(AEKey key) { return amounts.getOrDefault(Objects.requireNonNull(key, "key"), 0L); }

  @Override
  public boolean isEmpty() { return amounts.isEmpty(); }

  @Override
  public int distinctKeyCount() { return amounts.size(); }

  @Override
  public List<GenericStack> entries() {
    ArrayList<GenericStack> result = new ArrayList<>(amounts.size());
    amounts.forEach((key, amount) -> result.add(new GenericStack(key, amount)));
    // List.copyOf returns an unmodifiable copy, so callers such as transferAll can change the
    // escrow while iterating it.
    return List.copyOf(result);
  }

  @Override
  public void add(AEKey key, long amount) {
    Objects.requireNonNull(key, "key");
    requireNonNegative(amount, "amount");
    if (amount == 0L) return;
    amounts.put(key, BulkLongMath.checkedAdd(get(key), amount));
  }

  @Override
  public void remove(AEKey key, long amount) {
    Objects.requireNonNull(key, "key");
    requireNonNegative(amount, "amount");
    if (amount == 0L) return;
    long remaining = BulkLongMath.checkedSubtract(get(key), amount);
    // Example: holding 10, removing 4 stores 6; removing those 6 deletes the key, so
    // distinctKeyCount drops by one.
    if (remaining == 0L) amounts.remove(key);
    else amounts.put(key, remaining);
  }

  @Override
  public CompoundTag writeToNBT() {
    CompoundTag result = new CompoundTag();
    result.m_128405_(NBT_DATA_VERSION, DATA_VERSION);
    ListTag outputs = new ListTag();
    for (Map.Entry<AEKey, Long> entry : amounts.entrySet()) {
      CompoundTag output = entry.getKey().toTagGeneric();
      output.m_128356_("#", entry.getValue());
      outputs.add(output);
    }
    result.m_128365_(NBT_OUTPUTS, outputs);
    return result;
  }

  @Override
  public void readFromNBT(CompoundTag data) {
    Objects.requireNonNull(data, "data");
    if (!data.m_128425_(NBT_DATA_VERSION, Tag.TAG_INT)
        || data.m_128451_(NBT_DATA_VERSION) != DATA_VERSION) {
      throw new IllegalArgumentException("Unsupported Bulk Output Escrow data version");
    }
    // The outputs value must be a ListTag and, unless empty, hold compounds; an empty list decodes
    // to an empty escrow.
    if (!(data.m_128423_(NBT_OUTPUTS) instanceof ListTag outputs)
        || !outputs.isEmpty() && outputs.m_7264_() != Tag.TAG_COMPOUND) {
      throw new IllegalArgumentException("Bulk Output Escrow output list is missing");
    }
    LinkedHashMap<AEKey, Long> decoded = new LinkedHashMap<>();
    for (int index = 0; index < outputs.size(); index++) {
      CompoundTag output = outputs.m_128728_(index);
      AEKey key = AEKey.fromTagGeneric(output);
      long amount = output.m_128454_("#");
      // Each entry needs a decodable key, a long-typed "#" and a positive amount; the first
      // failure throws with its index.
      if (key == null || !output.m_128425_("#", Tag.TAG_LONG) || amount <= 0L) {
        throw new IllegalArgumentException("Invalid Bulk Output Escrow entry at index " + index);
      }
      // A key listed twice is summed, e.g. 3 and 5 decode to 8.
      decoded.put(key, BulkLongMath.checkedAdd(decoded.getOrDefault(key, 0L), amount));
    }
    // Replacing only after the loop means a bad entry leaves the current amounts untouched.
    amounts.clear();
    amounts.putAll(decoded);
  }

  private static void requireNonNegative(long value, String name) {
    if (value < 0L) throw new IllegalArgumentException(name + " must be non-negative");
  }
}
