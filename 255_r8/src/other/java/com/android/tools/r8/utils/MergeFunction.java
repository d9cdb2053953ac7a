/*
 * Implements ClassMerger by asking SupplierMerger.mergeClasses to merge two class nodes under the
 * stored merge strategy.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.dex.merge.ClassMerger;
import com.android.tools.r8.graph.ClassNode;

public final class MergeFunction implements ClassMerger {
    public final MergeStrategy f$0;

    public MergeFunction(MergeStrategy mergeStrategy) {
        this.f$0 = mergeStrategy;
    }

    @Override // com.android.tools.r8.dex.merge.ClassMerger
    public final ClassNode merge(ClassNode classNode, ClassNode classNode2) {
        // The first and second nodes are passed in the order received, so swapping them at the
        // call site may change the result.
        return SupplierMerger.mergeClasses(this.f$0, classNode, classNode2);
    }
}
