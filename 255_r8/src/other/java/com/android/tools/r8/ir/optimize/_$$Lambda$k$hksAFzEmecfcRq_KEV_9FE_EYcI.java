/*
 * Orders k.f values by delegating to a static comparison on k that also gets the captured n0; the
 * returned int is used as is, so its sign decides the order.
 */
package com.android.tools.r8.ir.optimize;

import java.util.Comparator;

public final class _$$Lambda$k$hksAFzEmecfcRq_KEV_9FE_EYcI implements Comparator {
  public final com.android.tools.r8.utils.n0 f$0;

  public _$$Lambda$k$hksAFzEmecfcRq_KEV_9FE_EYcI(com.android.tools.r8.utils.n0 ordering) {
    this.f$0 = ordering;
  }

  @Override
  public final int compare(Object p1, Object p2) {
    return k._lambda$hksAFzEmecfcRq_KEV_9FE_EYcI(f$0, (k.f) p1, (k.f) p2);
  }
}
