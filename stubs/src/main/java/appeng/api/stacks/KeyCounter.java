// Stand-in for AE2's KeyCounter: amounts counted per key, in insertion order.
package appeng.api.stacks;

import java.util.Iterator;
import java.util.Set;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Object2LongLinkedOpenHashMap<AEKey> amounts = new Object2LongLinkedOpenHashMap<>();

    public void add(AEKey key, long amount) {
        amounts.addTo(key, amount);
    }

    public void remove(AEKey key, long amount) {
        amounts.addTo(key, -amount);
    }

    public void set(AEKey key, long amount) {
        amounts.put(key, amount);
    }

    public long get(AEKey key) {
        return amounts.getLong(key);
    }

    public void addAll(KeyCounter other) {
        for (Object2LongMap.Entry<AEKey> entry : other) {
            add(entry.getKey(), entry.getLongValue());
        }
    }

    public void removeZeros() {
        amounts.object2LongEntrySet().removeIf(entry -> entry.getLongValue() == 0);
    }

    public void clear() {
        amounts.clear();
    }

    public boolean isEmpty() {
        return amounts.isEmpty();
    }

    public Set<AEKey> keySet() {
        return amounts.keySet();
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        return amounts.object2LongEntrySet().fastIterator();
    }
}
