/*
 * Consumer that calls a static helper of M with the int fixed at construction and each item cast
 * to S.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Consumer;

public final class _$$Lambda$M$_0Md2Egy2M9BaaQ_5ADZHe3VILw implements Consumer {
  public final int f$0;

  public _$$Lambda$M$_0Md2Egy2M9BaaQ_5ADZHe3VILw(int index) {
    f$0 = index;
  }

  @Override public final void accept(Object p1) {
    M._lambda$_0Md2Egy2M9BaaQ_5ADZHe3VILw(f$0, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
