/*
 * Implements the a method of E.h by mapping each l0 to a y through a static helper of b_2, using
 * the b_2 and j captured at construction.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;

public final class _$$Lambda$b$b$h4dhAVNQHm_LcjMmzcRmxBCp7P8 implements com.android.tools.r8.E.h {
  public final b.b_2 f$0;
  public final com.android.tools.r8.graph.j f$1;

  public _$$Lambda$b$b$h4dhAVNQHm_LcjMmzcRmxBCp7P8(b.b_2 batch, com.android.tools.r8.graph.j application) {
    f$0 = batch;
    f$1 = application;
  }

  /**
   * The helper's y result is returned as is.
   */
  @Override public final com.android.tools.r8.graph.y a(l0 p1) {
    return b.b_2._lambda$h4dhAVNQHm_LcjMmzcRmxBCp7P8(f$0, f$1, p1);
  }
}
