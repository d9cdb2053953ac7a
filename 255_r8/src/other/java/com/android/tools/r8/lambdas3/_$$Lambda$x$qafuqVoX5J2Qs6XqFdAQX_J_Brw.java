/*
 * Consumer that calls a static helper of x with the x held since construction and each accepted
 * item cast to X1.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.X1;

import java.util.function.Consumer;

public final class _$$Lambda$x$qafuqVoX5J2Qs6XqFdAQX_J_Brw implements Consumer {
  public final x f$0;

  public _$$Lambda$x$qafuqVoX5J2Qs6XqFdAQX_J_Brw(x owner) {
    f$0 = owner;
  }

  @Override public final void accept(Object p1) {
    x._lambda$qafuqVoX5J2Qs6XqFdAQX_J_Brw(f$0, (X1) p1);
  }
}
