/*
 * Maps each String through PathTree.Walker.mark, using the stored flag as its first argument.
 */
package com.android.tools.r8.utils;

import java.util.function.Function;

public final class WalkerFunction implements Function {
    public final boolean f$0;

    public WalkerFunction(boolean z) {
        this.f$0 = z;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return PathTree.Walker.mark(this.f$0, (String) obj);
    }
}
