/*
 * Implements the a method of a_2 by handing each b1 to a static helper of K with the K captured at
 * construction and returning the resulting i0.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.ir.conversion.i0;
import com.android.tools.r8.lambdas2.b1;

public final class _$$Lambda$K$mLE20OrR6nECmiQzlzwcZwe_i9o implements com.android.tools.r8.v.d.a.a_2 {
  public final K f$0;

  public _$$Lambda$K$mLE20OrR6nECmiQzlzwcZwe_i9o(K owner) {
    f$0 = owner;
  }

  @Override public final i0 a(b1 p1) {
    return K._lambda$mLE20OrR6nECmiQzlzwcZwe_i9o(f$0, p1);
  }
}
