/*
 * Consumer that forwards the captured int and r0, followed by each item cast to S, to a static
 * helper of M; the captured pair stays fixed for the instance's life.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.r0;

import java.util.function.Consumer;

public final class _$$Lambda$M$CTHa69kszdRhILCjNUTzm_yvcvU implements Consumer {
  public final int f$0;
  public final r0 f$1;

  public _$$Lambda$M$CTHa69kszdRhILCjNUTzm_yvcvU(int index, r0 method) {
    f$0 = index;
    f$1 = method;
  }

  @Override public final void accept(Object p1) {
    M._lambda$CTHa69kszdRhILCjNUTzm_yvcvU(f$0, f$1, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
