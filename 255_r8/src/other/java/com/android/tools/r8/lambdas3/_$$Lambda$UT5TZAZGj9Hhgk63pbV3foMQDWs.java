/*
 * Implements a_2 by handing each b1 to the a method of the captured o.a object and casting the
 * returned value to i0.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.ir.conversion.i0;
import com.android.tools.r8.lambdas2.b1;

public final class _$$Lambda$UT5TZAZGj9Hhgk63pbV3foMQDWs implements com.android.tools.r8.v.d.a.a_2 {
  public final com.android.tools.r8.v.d.o.a f$0;

  public _$$Lambda$UT5TZAZGj9Hhgk63pbV3foMQDWs(com.android.tools.r8.v.d.o.a mapping) {
    f$0 = mapping;
  }

  @Override public final i0 a(b1 p1) {
    // A returned value of another type throws ClassCastException here; a null result passes the
    // cast unchanged.
    return (i0) f$0.a(p1);
  }
}
