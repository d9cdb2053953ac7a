/*
 * Each get call reruns a static method of k on the captured X rather than returning a stored
 * value.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.X;

public final class _$$Lambda$k$p3G3QB6R7yA6e3kqom5faxWJ_Uo implements com.android.tools.r8.s.a.a.a.M {
  public final X f$0;

  public _$$Lambda$k$p3G3QB6R7yA6e3kqom5faxWJ_Uo(X source) {
    this.f$0 = source;
  }

  @Override
  public final Object get() {
    return k._lambda$p3G3QB6R7yA6e3kqom5faxWJ_Uo(f$0);
  }
}
