/*
 * Function that casts each input to P and returns the result of a static helper on U, called with
 * the U instance captured at construction.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Function;

public final class _$$Lambda$U$J_CBzbCbvmg2v9JDrLioJVGpuew implements Function {
    public final U f$0;
    
    public _$$Lambda$U$J_CBzbCbvmg2v9JDrLioJVGpuew(final U owner) {
        this.f$0 = owner;
    }
    
    @Override
    public final Object apply(final Object o) {
        return U._lambda$J_CBzbCbvmg2v9JDrLioJVGpuew(this.f$0, (P)o);
    }
}
