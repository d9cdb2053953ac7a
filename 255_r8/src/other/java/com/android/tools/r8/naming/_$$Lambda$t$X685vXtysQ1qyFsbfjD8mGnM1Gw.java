package com.android.tools.r8.naming;

import java.util.function.Consumer;

public final class _$$Lambda$t$X685vXtysQ1qyFsbfjD8mGnM1Gw implements Consumer {
  public final /* synthetic */ t f$0;
  public final /* synthetic */ com.android.tools.r8.utils.Y f$1;

  public /* synthetic */ _$$Lambda$t$X685vXtysQ1qyFsbfjD8mGnM1Gw(t owner, com.android.tools.r8.utils.Y item) {
    this.f$0 = owner;
    this.f$1 = item;
  }

  public final void accept(Object obj) {
    t._lambda$X685vXtysQ1qyFsbfjD8mGnM1Gw(
        this.f$0, this.f$1, (com.android.tools.r8.graph.I) obj);
  }
}
