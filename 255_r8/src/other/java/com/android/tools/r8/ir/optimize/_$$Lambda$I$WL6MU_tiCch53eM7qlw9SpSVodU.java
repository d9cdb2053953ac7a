package com.android.tools.r8.ir.optimize;

/**
 * Runnable that binds one J, so the work can be queued for an executor.
 */
public final class _$$Lambda$I$WL6MU_tiCch53eM7qlw9SpSVodU implements Runnable {
    public final I f$0;
    public final com.android.tools.r8.graph.J f$1;
    
    public _$$Lambda$I$WL6MU_tiCch53eM7qlw9SpSVodU(final I owner, final com.android.tools.r8.graph.J clazz) {
        this.f$0 = owner;
        this.f$1 = clazz;
    }
    
    @Override
    public final void run() {
        I._lambda$WL6MU_tiCch53eM7qlw9SpSVodU(this.f$0, this.f$1);
    }
}
