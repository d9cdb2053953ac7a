/*
 * Function that applies a static helper of g to the g and f held since construction and to each
 * input cast to J.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Function;

public final class _$$Lambda$g$y24DzRdcJ3LjxuYNsW7LDnEw634 implements Function {
  public final g f$0;
  public final f f$1;

  public _$$Lambda$g$y24DzRdcJ3LjxuYNsW7LDnEw634(g owner, f filter) {
    f$0 = owner;
    f$1 = filter;
  }

  @Override public final Object apply(Object p1) {
    return g._lambda$y24DzRdcJ3LjxuYNsW7LDnEw634(f$0, f$1, (com.android.tools.r8.graph.J) p1);
  }
}
