/*
 * Implements the a method of a_2 by sending each b1 to a static helper of x with the captured x
 * and returning the i0 it yields.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.ir.conversion.i0;
import com.android.tools.r8.lambdas2.b1;

public final class _$$Lambda$x$pRVt0EQV0G9dqXmx53ndQlmR7qw implements com.android.tools.r8.v.d.a.a_2 {
  public final x f$0;

  public _$$Lambda$x$pRVt0EQV0G9dqXmx53ndQlmR7qw(x owner) {
    f$0 = owner;
  }

  @Override public final i0 a(b1 p1) {
    return x._lambda$pRVt0EQV0G9dqXmx53ndQlmR7qw(f$0, p1);
  }
}
