/*
 * Wraps a static test on i0 as a Predicate over r0, with the captured i0 passed first; the answer
 * comes straight from that method.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Predicate;

public final class _$$Lambda$i0$kBIux6Gl_Str0zseBNvCpttWFRo implements Predicate {
  public final i0 f$0;

  public _$$Lambda$i0$kBIux6Gl_Str0zseBNvCpttWFRo(i0 owner) {
    this.f$0 = owner;
  }

  @Override
  public final boolean test(Object p1) {
    return i0._lambda$kBIux6Gl_Str0zseBNvCpttWFRo(f$0, (com.android.tools.r8.graph.r0) p1);
  }
}
