/*
 * Consumer that passes the b_2 and j captured at construction, then each item cast to E.i, to a
 * static helper of b_2.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Consumer;

public final class _$$Lambda$b$b$P61oyEDTBRF7y4bZvzizwdahzbI implements Consumer {
  public final b.b_2 f$0;
  public final com.android.tools.r8.graph.j f$1;

  public _$$Lambda$b$b$P61oyEDTBRF7y4bZvzizwdahzbI(b.b_2 batch, com.android.tools.r8.graph.j application) {
    f$0 = batch;
    f$1 = application;
  }

  /**
   * The cast throws ClassCastException for any item that is not an E.i.
   */
  @Override public final void accept(Object p1) {
    b.b_2._lambda$P61oyEDTBRF7y4bZvzizwdahzbI(f$0, f$1, (com.android.tools.r8.E.i) p1);
  }
}
