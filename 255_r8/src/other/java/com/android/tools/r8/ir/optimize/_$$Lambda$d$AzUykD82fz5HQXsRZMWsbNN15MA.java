/*
 * Implements the boolean three-argument method a of utils.w1. It casts its arguments to o0,
 * lambdas2.v1 and d.c and passes them, after the five captured values, to
 * d._lambda$AzUykD82fz5HQXsRZMWsbNN15MA. The Predicate, X, Set and Map are stored as given, so a
 * change made to the Set or Map during one call is visible to later calls and to whoever supplied
 * them.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.utils.w1;
import com.android.tools.r8.lambdas2.v1;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class _$$Lambda$d$AzUykD82fz5HQXsRZMWsbNN15MA implements w1 {
  public final d f$0;
  public final Predicate f$1;
  public final com.android.tools.r8.lambdas2.X f$2;
  public final Set f$3;
  public final Map f$4;

  public _$$Lambda$d$AzUykD82fz5HQXsRZMWsbNN15MA(d optimizer, Predicate predicate,
      com.android.tools.r8.lambdas2.X index, Set set, Map map) {
    this.f$0 = optimizer;
    this.f$1 = predicate;
    this.f$2 = index;
    this.f$3 = set;
    this.f$4 = map;
  }

  @Override
  public final boolean a(Object obj, Object obj2, Object obj3) {
    return d._lambda$AzUykD82fz5HQXsRZMWsbNN15MA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4,
        (com.android.tools.r8.v.b.o0) obj, (v1) obj2, (d.c) obj3);
  }
}
