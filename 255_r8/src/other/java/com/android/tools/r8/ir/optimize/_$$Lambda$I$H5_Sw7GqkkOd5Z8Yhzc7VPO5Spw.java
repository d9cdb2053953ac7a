package com.android.tools.r8.ir.optimize;

import java.util.function.Function;

public final class _$$Lambda$I$H5_Sw7GqkkOd5Z8Yhzc7VPO5Spw implements Function {
    public final I f$0;
    
    public _$$Lambda$I$H5_Sw7GqkkOd5Z8Yhzc7VPO5Spw(final I owner) {
        this.f$0 = owner;
    }
    
    @Override
    public final Object apply(final Object o) {
        return I._lambda$H5_Sw7GqkkOd5Z8Yhzc7VPO5Spw(this.f$0, (com.android.tools.r8.graph.J)o);
    }
}
