/*
 * Function that applies a static helper of B to the B held since construction and each input cast
 * to e0, and returns the helper's result unchanged.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Function;

public final class _$$Lambda$B$_wJDka0w1nUBlzE_reiMC3RfxDI implements Function {
  public final B f$0;

  public _$$Lambda$B$_wJDka0w1nUBlzE_reiMC3RfxDI(B owner) {
    f$0 = owner;
  }

  @Override public final Object apply(Object p1) {
    return B._lambda$_wJDka0w1nUBlzE_reiMC3RfxDI(f$0, (com.android.tools.r8.graph.e0) p1);
  }
}
