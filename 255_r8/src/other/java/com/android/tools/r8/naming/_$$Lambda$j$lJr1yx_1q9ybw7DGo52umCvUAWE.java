/*
 * Function bound to a j; apply casts its argument to r0 and returns what a static helper on j
 * yields for the j and that r0.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$j$lJr1yx_1q9ybw7DGo52umCvUAWE implements Function {
  public final /* synthetic */ j f$0;

  public /* synthetic */ _$$Lambda$j$lJr1yx_1q9ybw7DGo52umCvUAWE(j owner) {
    this.f$0 = owner;
  }

  public final Object apply(Object obj) {
    // A value that is not an r0 fails the cast before the helper runs.
    return j._lambda$lJr1yx_1q9ybw7DGo52umCvUAWE(
        this.f$0, (r0) obj);
  }
}
