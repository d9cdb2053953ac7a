/*
 * Consumer bound to an n; each accepted value is cast to e0 and forwarded, after the n, to a
 * static helper on n.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;

import java.util.function.Consumer;

public final class _$$Lambda$n$n_hMtkQ2wwtKMEdO27gom7jFPJY implements Consumer {
  public final /* synthetic */ n f$0;

  public /* synthetic */ _$$Lambda$n$n_hMtkQ2wwtKMEdO27gom7jFPJY(n owner) {
    this.f$0 = owner;
  }

  public final void accept(Object obj) {
    // A value that is not an e0 fails the cast before the helper is called.
    n._lambda$n_hMtkQ2wwtKMEdO27gom7jFPJY(this.f$0, (e0) obj);
  }
}
