/*
 * Function bound to a C and an F; apply casts its argument to r0 and returns what a static helper
 * on y yields for the C, the F and that r0.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$y$R43ifOn3M9FlGfo4qrwGbEGm3xk implements Function {
  public final /* synthetic */ C f$0;
  public final /* synthetic */ F f$1;

  public /* synthetic */ _$$Lambda$y$R43ifOn3M9FlGfo4qrwGbEGm3xk(C item, F secondItem) {
    this.f$0 = item;
    this.f$1 = secondItem;
  }

  public final Object apply(Object obj) {
    // Captured values reach the helper in constructor order ahead of the r0, and a value of
    // another type throws ClassCastException first.
    return y._lambda$R43ifOn3M9FlGfo4qrwGbEGm3xk(
        this.f$0, this.f$1, (r0) obj);
  }
}
