/*
 * Implements h1 by holding an o; accept casts each incoming value to n0 and forwards it, after the
 * o, to a static helper on o.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.n0;
import com.android.tools.r8.utils.h1;

public final class _$$Lambda$o$4NTImD_EnIVz8HUBoGYG1W_JJ4A implements h1 {
  public final /* synthetic */ o f$0;

  public /* synthetic */ _$$Lambda$o$4NTImD_EnIVz8HUBoGYG1W_JJ4A(o owner) {
    this.f$0 = owner;
  }

  public final void accept(Object obj) {
    // A value of another type fails the cast before the helper runs.
    o._lambda$4NTImD_EnIVz8HUBoGYG1W_JJ4A(this.f$0, (n0) obj);
  }
}
