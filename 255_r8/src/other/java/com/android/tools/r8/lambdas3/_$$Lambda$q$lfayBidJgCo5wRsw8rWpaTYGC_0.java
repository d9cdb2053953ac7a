/*
 * Consumer that passes the B1.k and n0 captured at construction, then each item cast to e0, to a
 * static helper of q.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.n0;

import java.util.function.Consumer;

public final class _$$Lambda$q$lfayBidJgCo5wRsw8rWpaTYGC_0 implements Consumer {
  public final com.android.tools.r8.utils.B1.k f$0;
  public final n0 f$1;

  public _$$Lambda$q$lfayBidJgCo5wRsw8rWpaTYGC_0(com.android.tools.r8.utils.B1.k reporter, n0 clazz) {
    f$0 = reporter;
    f$1 = clazz;
  }

  @Override public final void accept(Object p1) {
    // Both captured values stay fixed for the instance's life; only the e0 changes per call.
    q._lambda$lfayBidJgCo5wRsw8rWpaTYGC_0(f$0, f$1, (com.android.tools.r8.graph.e0) p1);
  }
}
