/*
 * Implements the a method of a_2 by sending each b1 to a static helper of N with the N captured at
 * construction and returning the i0 it produces.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.ir.conversion.i0;
import com.android.tools.r8.lambdas2.b1;

public final class _$$Lambda$N$kAAQ2QjZ42aAwvpohHnWcNVWrV4 implements com.android.tools.r8.v.d.a.a_2 {
  public final N f$0;

  public _$$Lambda$N$kAAQ2QjZ42aAwvpohHnWcNVWrV4(N owner) {
    f$0 = owner;
  }

  @Override public final i0 a(b1 p1) {
    return N._lambda$kAAQ2QjZ42aAwvpohHnWcNVWrV4(f$0, p1);
  }
}
