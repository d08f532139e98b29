/*
 * An insertion-ordered set. add scans linearly, comparing the cached hashes before calling equals,
 * then appends and grows both parallel arrays together.
 */
package collections;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

// A set kept in two arrays, the hashes beside the values, in insertion order; addAll skips
// what it holds already.
public final class ArrayBuffer extends AbstractCollection<Object> {
    /**
     * Both arrays share indexes and capacity; slots from size onward are unused.
     */
    public int[] hashes = arrays.EmptyArrays.INT_ARRAY;
    public Object[] values = arrays.EmptyArrays.OBJECT_ARRAY;
    private int size;

    @Override
    public boolean add(Object item) {
        // Objects.hashCode gives 0 for null, so null can be stored once, like any other value.
        int hash = Objects.hashCode(item);
        for (int i = 0; i < size; i++) {
            if (hashes[i] == hash && Objects.equals(values[i], item)) {
                return false;
            }
        }
        if (size == values.length) {
            // Capacity goes 0, 4, 8, 16: it doubles, with at least 4 on the first add from the
            // shared empty arrays.
            int capacity = Math.max(4, size * 2);
            hashes = Arrays.copyOf(hashes, capacity);
            values = Arrays.copyOf(values, capacity);
        }
        hashes[size] = hash;
        values[size] = item;
        size++;
        return true;
    }

    @Override
    public Iterator<Object> iterator() {
        // subList hides the unused tail. The Arrays.asList view is fixed-size, so removing through
        // this iterator, and so the inherited remove, throws UnsupportedOperationException.
        return Arrays.asList(values).subList(0, size).iterator();
    }

    @Override
    public int size() {
        return size;
    }
}
