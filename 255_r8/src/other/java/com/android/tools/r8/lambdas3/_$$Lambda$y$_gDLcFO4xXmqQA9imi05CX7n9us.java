/*
 * Consumer that passes the y and two Lists captured at construction, in that order, plus each item
 * cast to S, to a static helper of y.
 */
package com.android.tools.r8.lambdas3;

import java.util.List;
import java.util.function.Consumer;

public final class _$$Lambda$y$_gDLcFO4xXmqQA9imi05CX7n9us implements Consumer {
  public final y f$0;
  public final List f$1;
  public final List f$2;

  public _$$Lambda$y$_gDLcFO4xXmqQA9imi05CX7n9us(y owner, List firstList, List secondList) {
    f$0 = owner;
    f$1 = firstList;
    f$2 = secondList;
  }

  @Override public final void accept(Object p1) {
    // The Lists are the caller's references, so the helper's changes to them are visible to the
    // caller.
    y._lambda$_gDLcFO4xXmqQA9imi05CX7n9us(f$0, f$1, f$2, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
