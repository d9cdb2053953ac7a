/*
 * Implements the a method of a_2 by sending each b1 to a static helper of z with the captured z
 * and returning the i0 it produces.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.ir.conversion.i0;
import com.android.tools.r8.lambdas2.b1;

public final class _$$Lambda$z$EzwG4iPFAyIeY4dkwrADxjoD33c implements com.android.tools.r8.v.d.a.a_2 {
  public final z f$0;

  public _$$Lambda$z$EzwG4iPFAyIeY4dkwrADxjoD33c(z owner) {
    f$0 = owner;
  }

  @Override public final i0 a(b1 p1) {
    return z._lambda$EzwG4iPFAyIeY4dkwrADxjoD33c(f$0, p1);
  }
}
