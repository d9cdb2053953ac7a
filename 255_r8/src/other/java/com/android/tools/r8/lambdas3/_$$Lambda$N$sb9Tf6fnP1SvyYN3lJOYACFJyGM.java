/*
 * Consumer that calls a static helper of N with the N held since construction and each accepted
 * item cast to X1.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.X1;

import java.util.function.Consumer;

public final class _$$Lambda$N$sb9Tf6fnP1SvyYN3lJOYACFJyGM implements Consumer {
  public final N f$0;

  public _$$Lambda$N$sb9Tf6fnP1SvyYN3lJOYACFJyGM(N owner) {
    f$0 = owner;
  }

  @Override public final void accept(Object p1) {
    N._lambda$sb9Tf6fnP1SvyYN3lJOYACFJyGM(f$0, (X1) p1);
  }
}
