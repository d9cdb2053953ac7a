/*
 * Compares two Lists by passing them, with the element comparator fixed at construction, to
 * ComparatorUtils.compareLists.
 */
package com.android.tools.r8.utils;

import java.util.Comparator;
import java.util.List;

public final class ListComparator implements Comparator {
    public final Comparator f$0;

    public ListComparator(Comparator comparator) {
        this.f$0 = comparator;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return ComparatorUtils.compareLists(this.f$0, (List) obj, (List) obj2);
    }
}
