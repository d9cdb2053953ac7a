/*
 * Adapts a static helper of B to Consumer: each accept call passes the l0 held since construction
 * and the accepted item, cast to X1, to that helper.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.X1;
import com.android.tools.r8.graph.l0;

import java.util.function.Consumer;

public final class _$$Lambda$B$DN40QrBnkCNOx7Cz_M13RjH7sgk implements Consumer {
  public final l0 f$0;

  public _$$Lambda$B$DN40QrBnkCNOx7Cz_M13RjH7sgk(l0 type) {
    f$0 = type;
  }

  @Override public final void accept(Object p1) {
    // An item that is not an X1 throws ClassCastException here, before the helper runs.
    B._lambda$DN40QrBnkCNOx7Cz_M13RjH7sgk(f$0, (X1) p1);
  }
}
