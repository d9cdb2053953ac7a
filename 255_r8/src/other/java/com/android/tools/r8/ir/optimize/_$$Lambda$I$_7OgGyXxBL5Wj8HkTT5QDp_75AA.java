package com.android.tools.r8.ir.optimize;

import java.util.function.Function;

/**
 * Function from J to the result of another helper of I.
 */
public final class _$$Lambda$I$_7OgGyXxBL5Wj8HkTT5QDp_75AA implements Function {
    public final I f$0;
    
    public _$$Lambda$I$_7OgGyXxBL5Wj8HkTT5QDp_75AA(final I owner) {
        this.f$0 = owner;
    }
    
    @Override
    public final Object apply(final Object o) {
        return I._lambda$_7OgGyXxBL5Wj8HkTT5QDp_75AA(this.f$0, (com.android.tools.r8.graph.J)o);
    }
}
