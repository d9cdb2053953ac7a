/*
 * Function that applies a static helper of g to the g held since construction and each input cast
 * to i0, returning that helper's result.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.i0;

import java.util.function.Function;

public final class _$$Lambda$g$2rHFwAYTTF5Zcu7YXLlILEbI5DU implements Function {
  public final g f$0;

  public _$$Lambda$g$2rHFwAYTTF5Zcu7YXLlILEbI5DU(g owner) {
    f$0 = owner;
  }

  @Override public final Object apply(Object p1) {
    return g._lambda$2rHFwAYTTF5Zcu7YXLlILEbI5DU(f$0, (i0) p1);
  }
}
