/*
 * Consumer that hands the captured int and each accepted item, cast to S, to a static helper of M.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Consumer;

public final class _$$Lambda$M$vNv_pi1Hx16BeEv92VLoQgJsbTs implements Consumer {
  public final int f$0;

  public _$$Lambda$M$vNv_pi1Hx16BeEv92VLoQgJsbTs(int index) {
    f$0 = index;
  }

  @Override public final void accept(Object p1) {
    M._lambda$vNv_pi1Hx16BeEv92VLoQgJsbTs(f$0, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
