/*
 * Offers ParallelUtils.fold as a ResultFolder, supplying the stored helper as its first argument
 * for every pair folded.
 */
package com.android.tools.r8.utils;

public final class FolderFunction implements ResultFolder {
    public final ResultFolderHelper f$0;

    public FolderFunction(ResultFolderHelper resultFolderHelper) {
        this.f$0 = resultFolderHelper;
    }

    @Override // com.android.tools.r8.utils.ResultFolder
    public final Object apply(Object obj, Object obj2) {
        return ParallelUtils.fold(this.f$0, obj, obj2);
    }
}
