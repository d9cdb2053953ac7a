/*
 * Orders objects by passing each pair, with the stored ordering, to
 * Frame.Section.Ordering.compareFrames.
 */
package com.android.tools.r8.utils;

import java.util.Comparator;

public final class TimingComparator implements Comparator {
    public final Frame.Section.Ordering f$0;

    public TimingComparator(Frame.Section.Ordering ordering) {
        this.f$0 = ordering;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // Both arguments must be instances of the type named in this cast, or compare throws
        // ClassCastException.
        return Frame.Section.Ordering.compareFrames(this.f$0, (com.android.tools.r8.s.a.a.a.s.a) obj,
                (com.android.tools.r8.s.a.a.a.s.a) obj2);
    }
}
