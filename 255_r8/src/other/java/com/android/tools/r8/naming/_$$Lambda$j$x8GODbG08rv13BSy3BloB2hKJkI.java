/*
 * Function bound to a j; apply casts its argument to r0 and returns the result of a static helper
 * on j given the j and that r0.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$j$x8GODbG08rv13BSy3BloB2hKJkI implements Function {
  public final /* synthetic */ j f$0;

  public /* synthetic */ _$$Lambda$j$x8GODbG08rv13BSy3BloB2hKJkI(j owner) {
    this.f$0 = owner;
  }

  public final Object apply(Object obj) {
    // A value of another type throws ClassCastException before the helper is reached.
    return j._lambda$x8GODbG08rv13BSy3BloB2hKJkI(
        this.f$0, (r0) obj);
  }
}
