/*
 * Presents the stored iterable and predicate as a new Iterable whose iterators come from
 * IterableUtils.filteredIterator.
 */
package com.android.tools.r8.utils;

import java.util.Iterator;
import java.util.function.Predicate;

public final class FilteredIterable implements Iterable {
    public final Iterable f$0;
    public final Predicate f$1;

    public FilteredIterable(Iterable iterable, Predicate predicate) {
        this.f$0 = iterable;
        this.f$1 = predicate;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        // A new iterator is requested on every call rather than one being kept, so each loop
        // starts afresh.
        return IterableUtils.filteredIterator(this.f$0, this.f$1);
    }
}
