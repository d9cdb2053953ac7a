/*
 * Consumer bound to a t; each accepted value is cast to the graph J type and forwarded, after the
 * t, to a static helper on t.
 */
package com.android.tools.r8.naming;

import java.util.function.Consumer;

public final class _$$Lambda$t$iDkNyerg_gx9NLewzbdimgmidRU implements Consumer {
  public final /* synthetic */ t f$0;

  public /* synthetic */ _$$Lambda$t$iDkNyerg_gx9NLewzbdimgmidRU(t owner) {
    this.f$0 = owner;
  }

  public final void accept(Object obj) {
    // A value that is not a J fails the cast before the helper runs.
    t._lambda$iDkNyerg_gx9NLewzbdimgmidRU(
        this.f$0, (com.android.tools.r8.graph.J) obj);
  }
}
