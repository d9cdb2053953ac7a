/*
 * Consumer that passes the int held since construction and each accepted item, cast to S, to a
 * static helper of M.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Consumer;

public final class _$$Lambda$M$sz3wXNajLpDfOdOvD15jreYViZo implements Consumer {
  public final int f$0;

  public _$$Lambda$M$sz3wXNajLpDfOdOvD15jreYViZo(int index) {
    f$0 = index;
  }

  @Override public final void accept(Object p1) {
    M._lambda$sz3wXNajLpDfOdOvD15jreYViZo(f$0, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
