/*
 * Stand-in for android.support.v4.util.ArraySet: a Set, kept here in insertion order.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

public final class ArraySet<E> extends LinkedHashSet<E> {
    public ArraySet() {
    }
}
