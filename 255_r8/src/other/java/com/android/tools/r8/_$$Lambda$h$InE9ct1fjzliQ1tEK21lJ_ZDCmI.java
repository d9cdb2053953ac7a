/*
 * BiPredicate that casts its first argument to utils.d and its second to e0 and returns the result
 * of a static helper on h called with the stored h instance and both.
 */
package com.android.tools.r8;

import com.android.tools.r8.graph.e0;

import java.util.function.BiPredicate;

// h::_lambda$InE9ct1fjzliQ1tEK21lJ_ZDCmI
public final class _$$Lambda$h$InE9ct1fjzliQ1tEK21lJ_ZDCmI implements BiPredicate {
  public final h f$0;

  public _$$Lambda$h$InE9ct1fjzliQ1tEK21lJ_ZDCmI(h filter) {
    this.f$0 = filter;
  }

  @Override
  public final boolean test(Object methodFilter, Object dexMethod) {
    // Argument order matters: utils.d comes first and e0 second; passing them reversed fails the
    // casts.
    return h._lambda$InE9ct1fjzliQ1tEK21lJ_ZDCmI(this.f$0, (com.android.tools.r8.utils.d) methodFilter, (e0) dexMethod);
  }
}
