/*
 * Orders pairs of Object arrays by passing them, with the element comparator fixed at
 * construction, to ComparatorUtils.compareArrays.
 */
package com.android.tools.r8.utils;

import java.util.Comparator;

public final class ArrayComparator implements Comparator {
    public final Comparator f$0;

    public ArrayComparator(Comparator comparator) {
        this.f$0 = comparator;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // Primitive arrays are not Object[] and fail this cast.
        return ComparatorUtils.compareArrays(this.f$0, (Object[]) obj, (Object[]) obj2);
    }
}
