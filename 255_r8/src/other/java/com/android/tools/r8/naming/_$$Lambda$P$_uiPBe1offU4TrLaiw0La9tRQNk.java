/*
 * Implements h1 by capturing a P, an r0 and a Map; accept casts each incoming value to v and
 * passes it, after the captured three, to a static helper on P.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.r0;
import com.android.tools.r8.utils.h1;

import java.util.Map;

public final class _$$Lambda$P$_uiPBe1offU4TrLaiw0La9tRQNk implements h1 {
  public final /* synthetic */ P f$0;
  public final /* synthetic */ r0 f$1;
  public final /* synthetic */ Map f$2;

  public /* synthetic */ _$$Lambda$P$_uiPBe1offU4TrLaiw0La9tRQNk(P owner, r0 item, Map map) {
    this.f$0 = owner;
    this.f$1 = item;
    this.f$2 = map;
  }

  public final void accept(Object obj) {
    // Captured values keep their constructor order ahead of the accepted v, and the same map
    // instance is shared across calls.
    P._lambda$_uiPBe1offU4TrLaiw0La9tRQNk(this.f$0, this.f$1, this.f$2, (v) obj);
  }
}
