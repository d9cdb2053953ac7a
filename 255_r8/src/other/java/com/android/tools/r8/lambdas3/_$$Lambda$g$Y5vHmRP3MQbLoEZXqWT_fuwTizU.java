/*
 * Function that applies a static helper of g to the captured g and f and to each input cast to J,
 * returning the helper's result.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Function;

public final class _$$Lambda$g$Y5vHmRP3MQbLoEZXqWT_fuwTizU implements Function {
  public final g f$0;
  public final f f$1;

  public _$$Lambda$g$Y5vHmRP3MQbLoEZXqWT_fuwTizU(g owner, f filter) {
    f$0 = owner;
    f$1 = filter;
  }

  @Override public final Object apply(Object p1) {
    return g._lambda$Y5vHmRP3MQbLoEZXqWT_fuwTizU(f$0, f$1, (com.android.tools.r8.graph.J) p1);
  }
}
