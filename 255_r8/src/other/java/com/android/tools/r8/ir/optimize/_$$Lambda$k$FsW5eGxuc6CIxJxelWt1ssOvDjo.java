/*
 * Calls another static method of k with the captured X whenever get runs, returning its result
 * unchanged.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.X;

public final class _$$Lambda$k$FsW5eGxuc6CIxJxelWt1ssOvDjo implements com.android.tools.r8.s.a.a.a.M {
  public final X f$0;

  public _$$Lambda$k$FsW5eGxuc6CIxJxelWt1ssOvDjo(X source) {
    this.f$0 = source;
  }

  @Override
  public final Object get() {
    return k._lambda$FsW5eGxuc6CIxJxelWt1ssOvDjo(f$0);
  }
}
