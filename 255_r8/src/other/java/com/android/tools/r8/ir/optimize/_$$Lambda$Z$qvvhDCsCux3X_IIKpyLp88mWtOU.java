/*
 * Captures four values at construction. On each test it passes them unchanged, followed by the
 * tested object cast to lambdas2.v1, to Z._lambda$qvvhDCsCux3X_IIKpyLp88mWtOU, and returns that
 * method's boolean as the predicate result.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.v1;

import java.util.function.Predicate;

public final class _$$Lambda$Z$qvvhDCsCux3X_IIKpyLp88mWtOU implements Predicate {
  public final com.android.tools.r8.ir.regalloc.e f$0;
  public final com.android.tools.r8.v.b.o f$1;
  public final com.android.tools.r8.v.b.o0 f$2;
  public final int f$3;

  public _$$Lambda$Z$qvvhDCsCux3X_IIKpyLp88mWtOU(com.android.tools.r8.ir.regalloc.e ranges,
      com.android.tools.r8.v.b.o target, com.android.tools.r8.v.b.o0 site, int index) {
    this.f$0 = ranges;
    this.f$1 = target;
    this.f$2 = site;
    this.f$3 = index;
  }

  @Override
  public final boolean test(Object obj) {
    // The cast throws ClassCastException when the tested object is not a lambdas2.v1, so this
    // predicate may only be applied to such values.
    return Z._lambda$qvvhDCsCux3X_IIKpyLp88mWtOU(this.f$0, this.f$1, this.f$2, this.f$3, (v1) obj);
  }
}
