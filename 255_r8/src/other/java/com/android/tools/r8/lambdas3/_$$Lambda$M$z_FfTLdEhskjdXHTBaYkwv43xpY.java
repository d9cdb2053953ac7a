/*
 * Consumer that passes the G.a, l0 and two Lists captured at construction, in that order, plus
 * each item cast to S, to a static helper of M.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;

import java.util.List;
import java.util.function.Consumer;

public final class _$$Lambda$M$z_FfTLdEhskjdXHTBaYkwv43xpY implements Consumer {
  public final G.a f$0;
  public final l0 f$1;
  public final List f$2;
  public final List f$3;

  public _$$Lambda$M$z_FfTLdEhskjdXHTBaYkwv43xpY(G.a entry, l0 type, List firstList, List secondList) {
    f$0 = entry;
    f$1 = type;
    f$2 = firstList;
    f$3 = secondList;
  }

  /**
   * The Lists are the caller's references, so changes the helper makes to them are shared with the
   * caller.
   */
  @Override public final void accept(Object p1) {
    M._lambda$z_FfTLdEhskjdXHTBaYkwv43xpY(f$0, f$1, f$2, f$3, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
