/*
 * Holds two values, either of which may be null, and compares them by value.
 */
package com.ralnevan.global.android.util;

/** Utility class for holding two objects together */
public final class Pair<A, B> {
    public A first;
    public B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final String toString() {
        return "Pair[" + first + "," + second + "]";
    }

    private static boolean valuesEqual(Object o1, Object o2) {
        return (o1 == null && o2 == null) || (o1 != null && o1.equals(o2));
    }

    @Override
    public final boolean equals(Object o) {
        return (o instanceof Pair)
                && valuesEqual(first, ((Pair<?, ?>) o).first)
                && valuesEqual(second, ((Pair<?, ?>) o).second);
    }

    @Override
    public final int hashCode() {
        // Null slots give offset hashes: both null gives 0, only second set gives its hash plus 1,
        // only first set gives its hash plus 2, and with hashes 3 and 5 the result is 3*17+5 = 56.
        if (first == null) {
            return (second == null) ? 0 : second.hashCode() + 1;
        } else {
            return (second == null) ?
                    first.hashCode() + 2 : first.hashCode() * 17 + second.hashCode();
        }
    }
}
