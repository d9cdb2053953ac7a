/*
 * Supplies a value by calling a static method of k with the captured X each time get is called;
 * nothing is cached here.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.X;

public final class _$$Lambda$k$9UgX_S67RKCTOAyM6L0ACSJjqOU implements com.android.tools.r8.s.a.a.a.M {
  public final X f$0;

  public _$$Lambda$k$9UgX_S67RKCTOAyM6L0ACSJjqOU(X source) {
    this.f$0 = source;
  }

  @Override
  public final Object get() {
    return k._lambda$9UgX_S67RKCTOAyM6L0ACSJjqOU(f$0);
  }
}
