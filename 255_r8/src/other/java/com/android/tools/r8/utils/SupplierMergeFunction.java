/*
 * Merges two suppliers by passing them, with the stored ClassMerger, to
 * SupplierMerger.mergeSuppliers, and returns that result.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.dex.merge.ClassMerger;

import java.util.function.BiFunction;
import java.util.function.Supplier;

public final class SupplierMergeFunction implements BiFunction {
    public final ClassMerger f$0;

    public SupplierMergeFunction(ClassMerger classMerger) {
        this.f$0 = classMerger;
    }

    @Override // java.util.function.BiFunction
    public final Object apply(Object obj, Object obj2) {
        // Both arguments must be Supplier instances or null; they are passed on in the order
        // received.
        return SupplierMerger.mergeSuppliers(this.f$0, (Supplier) obj, (Supplier) obj2);
    }
}
