/*
 * Function that applies a static helper of s to the u0 held since construction and each input cast
 * to F, returning the helper's result.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.u0;

import java.util.function.Function;

public final class _$$Lambda$s$Y5A01aqFlH6glwixFHlGleURFiI implements Function {
  public final u0 f$0;

  public _$$Lambda$s$Y5A01aqFlH6glwixFHlGleURFiI(u0 owner) {
    f$0 = owner;
  }

  @Override public final Object apply(Object p1) {
    return s._lambda$Y5A01aqFlH6glwixFHlGleURFiI(f$0, (com.android.tools.r8.graph.F) p1);
  }
}
