/*
 * Runnable that holds an n value, a w value and a Queue and, when run, passes all three in that
 * order to a static helper of a.a_2.
 */
package com.android.tools.r8.dex;

import java.util.Queue;

public final class _$$Lambda$a$a$6OhQbcHza_uMF9z67r8xbrGXSFM implements Runnable {
    public final n f$0;
    public final com.android.tools.r8.graph.w f$1;
    public final Queue f$2;

    public _$$Lambda$a$a$6OhQbcHza_uMF9z67r8xbrGXSFM(n owner, com.android.tools.r8.graph.w context, Queue queue) {
        this.f$0 = owner;
        this.f$1 = context;
        this.f$2 = queue;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The Queue is shared by reference, so anything the helper adds or removes shows up to
        // every other holder of that Queue.
        a.a_2._lambda$6OhQbcHza_uMF9z67r8xbrGXSFM(this.f$0, this.f$1, this.f$2);
    }
}
