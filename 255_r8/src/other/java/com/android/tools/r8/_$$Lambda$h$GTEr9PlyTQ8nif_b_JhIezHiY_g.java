/*
 * Predicate that casts its argument to e0 and returns the result of a static helper on h, given
 * the stored BiPredicate, the stored utils.d value and that argument.
 */
package com.android.tools.r8;

import com.android.tools.r8.graph.e0;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

// h::_lambda$GTEr9PlyTQ8nif_b_JhIezHiY_g
public final class _$$Lambda$h$GTEr9PlyTQ8nif_b_JhIezHiY_g implements Predicate {
  public final BiPredicate f$0;
  public final com.android.tools.r8.utils.d f$1;

  public _$$Lambda$h$GTEr9PlyTQ8nif_b_JhIezHiY_g(BiPredicate predicate, com.android.tools.r8.utils.d filter) {
    this.f$0 = predicate;
    this.f$1 = filter;
  }

  @Override
  public final boolean test(Object dexMethod) {
    // The BiPredicate and utils.d value are the same for every test call, so only the e0 argument
    // varies between results.
    return h._lambda$GTEr9PlyTQ8nif_b_JhIezHiY_g(this.f$0, this.f$1, (e0) dexMethod);
  }
}
