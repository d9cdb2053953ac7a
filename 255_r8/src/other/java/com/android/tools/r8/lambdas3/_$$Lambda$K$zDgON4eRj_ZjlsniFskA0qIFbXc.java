/*
 * Consumer that calls a static helper of K with the K held since construction and each accepted
 * item cast to X1.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.X1;

import java.util.function.Consumer;

public final class _$$Lambda$K$zDgON4eRj_ZjlsniFskA0qIFbXc implements Consumer {
  public final K f$0;

  public _$$Lambda$K$zDgON4eRj_ZjlsniFskA0qIFbXc(K owner) {
    f$0 = owner;
  }

  @Override public final void accept(Object p1) {
    K._lambda$zDgON4eRj_ZjlsniFskA0qIFbXc(f$0, (X1) p1);
  }
}
