/*
 * Function that passes each r0 argument to method b of the captured naming.I object and returns
 * that result unchanged.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$dF1hMNOBKL7w9DiYgGlYUqSjRKo implements Function {
    public final com.android.tools.r8.naming.I f$0;

    public _$$Lambda$dF1hMNOBKL7w9DiYgGlYUqSjRKo(com.android.tools.r8.naming.I namer) {
        this.f$0 = namer;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // A non-r0 argument throws ClassCastException before naming.I is called.
        return this.f$0.b((r0) obj);
    }
}
