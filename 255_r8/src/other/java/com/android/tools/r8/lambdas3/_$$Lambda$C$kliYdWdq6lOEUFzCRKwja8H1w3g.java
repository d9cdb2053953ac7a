/*
 * Function that applies a static helper of C to the C held since construction and each input cast
 * to e0, and returns whatever that helper yields.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Function;

public final class _$$Lambda$C$kliYdWdq6lOEUFzCRKwja8H1w3g implements Function {
  public final C f$0;

  public _$$Lambda$C$kliYdWdq6lOEUFzCRKwja8H1w3g(C owner) {
    f$0 = owner;
  }

  @Override public final Object apply(Object p1) {
    return C._lambda$kliYdWdq6lOEUFzCRKwja8H1w3g(f$0, (com.android.tools.r8.graph.e0) p1);
  }
}
