/*
 * Consumer that adds each accepted value, cast to the graph J type, to a captured Set.
 */
package com.android.tools.r8.naming;

import java.util.Set;
import java.util.function.Consumer;

public final class _$$Lambda$vJMhkvQs9pyyhq1nuJsjPr3h_n0 implements Consumer {
  public final /* synthetic */ Set f$0;

  public /* synthetic */ _$$Lambda$vJMhkvQs9pyyhq1nuJsjPr3h_n0(Set set) {
    this.f$0 = set;
  }

  public final void accept(Object obj) {
    // The boolean from add is dropped, so an element already in the set is ignored without any
    // signal.
    this.f$0.add((com.android.tools.r8.graph.J) obj);
  }
}
