/*
 * Consumer that forwards the captured l0 and two Lists, followed by each item cast to S, to a
 * static helper of M; the list references stay fixed for the instance's life.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;

import java.util.List;
import java.util.function.Consumer;

public final class _$$Lambda$M$hBs9pgutRzl9VfuJxjc7SX00XbI implements Consumer {
  public final l0 f$0;
  public final List f$1;
  public final List f$2;

  public _$$Lambda$M$hBs9pgutRzl9VfuJxjc7SX00XbI(l0 type, List firstList, List secondList) {
    f$0 = type;
    f$1 = firstList;
    f$2 = secondList;
  }

  /**
   * The helper receives the caller's lists themselves, so its changes to them are shared with the
   * caller.
   */
  @Override public final void accept(Object p1) {
    M._lambda$hBs9pgutRzl9VfuJxjc7SX00XbI(f$0, f$1, f$2, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
