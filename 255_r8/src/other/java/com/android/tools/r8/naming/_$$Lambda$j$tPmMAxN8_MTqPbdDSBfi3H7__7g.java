/*
 * Consumer bound to a j and a Map; each accepted value is cast to the graph J type and forwarded,
 * after both, to a static helper on j.
 */
package com.android.tools.r8.naming;

import java.util.Map;
import java.util.function.Consumer;

public final class _$$Lambda$j$tPmMAxN8_MTqPbdDSBfi3H7__7g implements Consumer {
  public final /* synthetic */ j f$0;
  public final /* synthetic */ Map f$1;

  public /* synthetic */ _$$Lambda$j$tPmMAxN8_MTqPbdDSBfi3H7__7g(j owner, Map map) {
    this.f$0 = owner;
    this.f$1 = map;
  }

  public final void accept(Object obj) {
    // The map is held by reference, so every call gives the helper the same map instance.
    j._lambda$tPmMAxN8_MTqPbdDSBfi3H7__7g(this.f$0, this.f$1, (com.android.tools.r8.graph.J) obj);
  }
}
