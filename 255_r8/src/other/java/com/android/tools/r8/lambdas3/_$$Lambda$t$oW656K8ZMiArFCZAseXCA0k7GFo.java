/*
 * Function that applies a static helper of t to the captured t, r0 and String and to each input
 * cast to r0, returning the helper's result.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$t$oW656K8ZMiArFCZAseXCA0k7GFo implements Function {
  public final t f$0;
  public final r0 f$1;
  public final String f$2;

  public _$$Lambda$t$oW656K8ZMiArFCZAseXCA0k7GFo(t owner, r0 method, String name) {
    f$0 = owner;
    f$1 = method;
    f$2 = name;
  }

  @Override public final Object apply(Object p1) {
    return t._lambda$oW656K8ZMiArFCZAseXCA0k7GFo(f$0, f$1, f$2, (r0) p1);
  }
}
