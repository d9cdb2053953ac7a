/*
 * Consumer that removes the entry keyed by each accepted f0 from the captured Map; a key that is
 * not present leaves the map unchanged.
 */
package com.android.tools.r8.ir.optimize;

import java.util.Map;
import java.util.function.Consumer;

public final class _$$Lambda$Ql8KusaoEDTaimpam3wxhQfLvyI implements Consumer {
  public final Map f$0;

  public _$$Lambda$Ql8KusaoEDTaimpam3wxhQfLvyI(Map map) {
    this.f$0 = map;
  }

  @Override
  public final void accept(Object rem) {
    f$0.remove((com.android.tools.r8.graph.f0) rem);
  }
}
