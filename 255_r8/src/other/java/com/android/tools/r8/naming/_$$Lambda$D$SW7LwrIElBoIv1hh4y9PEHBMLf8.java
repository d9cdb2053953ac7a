/*
 * Function bound to a D and an l0 that hands both, plus the incoming argument, to a static helper
 * on D and returns whatever that helper yields.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.l0;

import java.util.function.Function;

public final class _$$Lambda$D$SW7LwrIElBoIv1hh4y9PEHBMLf8 implements Function {
  public final /* synthetic */ D f$0;
  public final /* synthetic */ l0 f$1;

  public /* synthetic */ _$$Lambda$D$SW7LwrIElBoIv1hh4y9PEHBMLf8(D owner, l0 item) {
    this.f$0 = owner;
    this.f$1 = item;
  }

  public final Object apply(Object obj) {
    // The argument is passed on uncast, so any type checking on it is left to the helper.
    return D._lambda$SW7LwrIElBoIv1hh4y9PEHBMLf8(this.f$0, this.f$1, obj);
  }
}
