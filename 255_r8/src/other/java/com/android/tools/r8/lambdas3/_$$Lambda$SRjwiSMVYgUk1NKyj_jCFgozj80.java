/*
 * Consumer that hands each item, cast to M1, to the a method of the B1.k held since construction.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.M1;

import java.util.function.Consumer;

public final class _$$Lambda$SRjwiSMVYgUk1NKyj_jCFgozj80 implements Consumer {
  public final com.android.tools.r8.utils.B1.k f$0;

  public _$$Lambda$SRjwiSMVYgUk1NKyj_jCFgozj80(com.android.tools.r8.utils.B1.k reporter) {
    f$0 = reporter;
  }

  @Override public final void accept(Object p1) {
    // An item of another type throws ClassCastException here, so the a method is never reached for
    // it.
    f$0.a((M1) p1);
  }
}
