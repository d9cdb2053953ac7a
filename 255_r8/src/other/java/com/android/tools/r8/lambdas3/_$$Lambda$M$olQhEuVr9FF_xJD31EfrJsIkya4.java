/*
 * Consumer that calls a static helper of M with the captured int and each item cast to S; nothing
 * is returned.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Consumer;

public final class _$$Lambda$M$olQhEuVr9FF_xJD31EfrJsIkya4 implements Consumer {
  public final int f$0;

  public _$$Lambda$M$olQhEuVr9FF_xJD31EfrJsIkya4(int index) {
    f$0 = index;
  }

  @Override public final void accept(Object p1) {
    M._lambda$olQhEuVr9FF_xJD31EfrJsIkya4(f$0, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
