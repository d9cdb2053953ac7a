/*
 * Predicate holding a lambdas2 C value; test casts its argument to o0 and returns the answer of a
 * static helper on o given the C first.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.lambdas2.o0;

import java.util.function.Predicate;

public final class _$$Lambda$o$ExQH4weFEPp0DKAFUmBPds_zL_k implements Predicate {
  public final /* synthetic */ com.android.tools.r8.lambdas2.C f$0;

  public /* synthetic */ _$$Lambda$o$ExQH4weFEPp0DKAFUmBPds_zL_k(com.android.tools.r8.lambdas2.C item) {
    this.f$0 = item;
  }

  public final boolean test(Object obj) {
    // The same C instance is reused for every test, and a value that is not an o0 throws
    // ClassCastException.
    return o._lambda$ExQH4weFEPp0DKAFUmBPds_zL_k(this.f$0, (o0) obj);
  }
}
