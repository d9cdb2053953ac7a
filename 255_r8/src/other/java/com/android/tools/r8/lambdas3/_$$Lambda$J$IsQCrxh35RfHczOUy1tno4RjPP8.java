/*
 * Consumer that passes the l0 held since construction and each accepted item, cast to S, to a
 * static helper of J; the l0 is the same for every call.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;

import java.util.function.Consumer;

public final class _$$Lambda$J$IsQCrxh35RfHczOUy1tno4RjPP8 implements Consumer {
  public final l0 f$0;

  public _$$Lambda$J$IsQCrxh35RfHczOUy1tno4RjPP8(l0 type) {
    f$0 = type;
  }

  @Override public final void accept(Object p1) {
    J._lambda$IsQCrxh35RfHczOUy1tno4RjPP8(f$0, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
