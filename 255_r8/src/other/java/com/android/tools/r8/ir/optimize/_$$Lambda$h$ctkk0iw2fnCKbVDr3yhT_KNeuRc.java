/*
 * Predicate over graph.e0 values whose answer comes from h._lambda$ctkk0iw2fnCKbVDr3yhT_KNeuRc,
 * given the captured h first and the tested object second.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Predicate;

public final class _$$Lambda$h$ctkk0iw2fnCKbVDr3yhT_KNeuRc implements Predicate {
  public final h f$0;

  public _$$Lambda$h$ctkk0iw2fnCKbVDr3yhT_KNeuRc(h processor) {
    this.f$0 = processor;
  }

  @Override
  public final boolean test(Object obj) {
    return h._lambda$ctkk0iw2fnCKbVDr3yhT_KNeuRc(this.f$0, (com.android.tools.r8.graph.e0) obj);
  }
}
