/*
 * Maps each r0 to the result of a static method on l0, which also receives the captured l0, a
 * list, a Y and an X.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.X;

import java.util.List;
import java.util.function.Function;

public final class _$$Lambda$l0$YvsIoHWc0_tl3J1vj9Hq382BpI4 implements Function {
  public final l0 f$0;
  /**
   * The list is held by reference, so every apply call sees the same list object the creator
   * passed in.
   */
  public final List f$1;
  public final com.android.tools.r8.ir.conversion.Y f$2;
  public final X f$3;

  public _$$Lambda$l0$YvsIoHWc0_tl3J1vj9Hq382BpI4(l0 owner, List list, com.android.tools.r8.ir.conversion.Y conversion, X source) {
    this.f$0 = owner;
    this.f$1 = list;
    this.f$2 = conversion;
    this.f$3 = source;
  }

  @Override
  public final Object apply(Object p1) {
    return l0._lambda$YvsIoHWc0_tl3J1vj9Hq382BpI4(f$0, f$1, f$2, f$3, (com.android.tools.r8.graph.r0) p1);
  }
}
