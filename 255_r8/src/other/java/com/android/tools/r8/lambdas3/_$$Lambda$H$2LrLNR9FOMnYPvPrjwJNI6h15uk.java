/*
 * Consumer that passes the H and the int fixed at construction, then each item cast to S, to a
 * static helper of H; one instance therefore always reuses the same index.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Consumer;

public final class _$$Lambda$H$2LrLNR9FOMnYPvPrjwJNI6h15uk implements Consumer {
  public final H f$0;
  public final int f$1;

  public _$$Lambda$H$2LrLNR9FOMnYPvPrjwJNI6h15uk(H owner, int index) {
    f$0 = owner;
    f$1 = index;
  }

  @Override public final void accept(Object p1) {
    H._lambda$2LrLNR9FOMnYPvPrjwJNI6h15uk(f$0, f$1, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
