/*
 * Function holding an F; apply casts its argument to r0 and returns the result of a static helper
 * on y given the F first.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$y$8wU0Isj7fXTpn1aorooDXg53Khk implements Function {
  public final /* synthetic */ F f$0;

  public /* synthetic */ _$$Lambda$y$8wU0Isj7fXTpn1aorooDXg53Khk(F item) {
    this.f$0 = item;
  }

  public final Object apply(Object obj) {
    // A value of another type fails the cast before the helper is reached.
    return y._lambda$8wU0Isj7fXTpn1aorooDXg53Khk(
        this.f$0, (r0) obj);
  }
}
