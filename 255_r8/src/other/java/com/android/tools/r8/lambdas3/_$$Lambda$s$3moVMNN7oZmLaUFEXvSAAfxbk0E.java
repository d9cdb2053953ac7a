/*
 * Function that applies a static helper of s to the h0 held since construction and each input cast
 * to r0, returning the helper's result.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$s$3moVMNN7oZmLaUFEXvSAAfxbk0E implements Function {
  public final com.android.tools.r8.graph.h0 f$0;

  public _$$Lambda$s$3moVMNN7oZmLaUFEXvSAAfxbk0E(com.android.tools.r8.graph.h0 typeMap) {
    f$0 = typeMap;
  }

  @Override public final Object apply(Object p1) {
    // Any input that is not an r0 throws ClassCastException before the helper runs.
    return s._lambda$3moVMNN7oZmLaUFEXvSAAfxbk0E(f$0, (r0) p1);
  }
}
