/*
 * Runnable that, when run, passes the captured x value to a static helper of z, doing nothing at
 * construction.
 */
package com.android.tools.r8.dex;

public final class _$$Lambda$z$MrwiIPJ4QT4XYG69mFx0Cxq_9gk implements Runnable {
    public final x f$0;

    public _$$Lambda$z$MrwiIPJ4QT4XYG69mFx0Cxq_9gk(x target) {
        this.f$0 = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        z._lambda$MrwiIPJ4QT4XYG69mFx0Cxq_9gk(this.f$0);
    }
}
