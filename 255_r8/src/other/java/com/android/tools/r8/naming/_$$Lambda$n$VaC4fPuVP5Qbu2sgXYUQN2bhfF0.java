/*
 * Implements h1 by holding an n; accept casts each incoming value to n0 and forwards it, after the
 * n, to a static helper on n.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.n0;
import com.android.tools.r8.utils.h1;

public final class _$$Lambda$n$VaC4fPuVP5Qbu2sgXYUQN2bhfF0 implements h1 {
  public final /* synthetic */ n f$0;

  public /* synthetic */ _$$Lambda$n$VaC4fPuVP5Qbu2sgXYUQN2bhfF0(n owner) {
    this.f$0 = owner;
  }

  public final void accept(Object obj) {
    // A value that is not an n0 fails the cast before the helper is reached.
    n._lambda$VaC4fPuVP5Qbu2sgXYUQN2bhfF0(this.f$0, (n0) obj);
  }
}
