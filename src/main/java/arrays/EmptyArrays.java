/*
 * Shared zero-length arrays; ArrayBuffer starts from them before its first add.
 */
package arrays;

public final class EmptyArrays {
    public static final int[] INT_ARRAY = new int[0];
    public static final Object[] OBJECT_ARRAY = new Object[0];
}
