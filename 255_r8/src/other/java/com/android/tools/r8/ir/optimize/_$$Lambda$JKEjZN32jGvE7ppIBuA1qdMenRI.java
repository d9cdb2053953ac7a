/*
 * Consumer that adds each accepted value, cast to m, into the captured q0, so repeated accept
 * calls fill that same collection.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Consumer;

public final class _$$Lambda$JKEjZN32jGvE7ppIBuA1qdMenRI implements Consumer {
  public final com.android.tools.r8.v.b.q0 f$0;

  public _$$Lambda$JKEjZN32jGvE7ppIBuA1qdMenRI(com.android.tools.r8.v.b.q0 collection) {
    this.f$0 = collection;
  }

  @Override
  public final void accept(Object value) {
    f$0.add((com.android.tools.r8.v.b.m) value);
  }
}
