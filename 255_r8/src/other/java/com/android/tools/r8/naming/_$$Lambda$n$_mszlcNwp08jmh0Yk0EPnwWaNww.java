/*
 * Implements h1 by holding an n; accept casts each value to n0 and passes it, after the n, to a
 * static helper on n.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.n0;
import com.android.tools.r8.utils.h1;

public final class _$$Lambda$n$_mszlcNwp08jmh0Yk0EPnwWaNww implements h1 {
  public final /* synthetic */ n f$0;

  public /* synthetic */ _$$Lambda$n$_mszlcNwp08jmh0Yk0EPnwWaNww(n owner) {
    this.f$0 = owner;
  }

  public final void accept(Object obj) {
    // A value of another type throws ClassCastException before the helper is reached.
    n._lambda$_mszlcNwp08jmh0Yk0EPnwWaNww(this.f$0, (n0) obj);
  }
}
