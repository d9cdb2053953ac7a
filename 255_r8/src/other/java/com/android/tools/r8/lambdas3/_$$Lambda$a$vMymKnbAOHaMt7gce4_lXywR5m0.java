/*
 * Consumer that passes the a, l0 and two Lists captured at construction, in that order, plus each
 * item cast to S, to a static helper of a.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;

import java.util.List;
import java.util.function.Consumer;

public final class _$$Lambda$a$vMymKnbAOHaMt7gce4_lXywR5m0 implements Consumer {
  public final a f$0;
  public final l0 f$1;
  public final List f$2;
  public final List f$3;

  public _$$Lambda$a$vMymKnbAOHaMt7gce4_lXywR5m0(a owner, l0 type, List firstList, List secondList) {
    f$0 = owner;
    f$1 = type;
    f$2 = firstList;
    f$3 = secondList;
  }

  /**
   * The Lists are the caller's references, so the helper's changes to them are visible to the
   * caller after each call.
   */
  @Override public final void accept(Object p1) {
    a._lambda$vMymKnbAOHaMt7gce4_lXywR5m0(f$0, f$1, f$2, f$3, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
