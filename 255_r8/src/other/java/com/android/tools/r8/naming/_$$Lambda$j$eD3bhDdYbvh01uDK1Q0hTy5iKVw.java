/*
 * Consumer bound to a j; each accepted value is cast to the graph J type and passed, after the j,
 * to a static helper on j.
 */
package com.android.tools.r8.naming;

import java.util.function.Consumer;

public final class _$$Lambda$j$eD3bhDdYbvh01uDK1Q0hTy5iKVw implements Consumer {
  public final /* synthetic */ j f$0;

  public /* synthetic */ _$$Lambda$j$eD3bhDdYbvh01uDK1Q0hTy5iKVw(j owner) {
    this.f$0 = owner;
  }

  public final void accept(Object obj) {
    // A value of another type fails the cast before the helper is reached.
    j._lambda$eD3bhDdYbvh01uDK1Q0hTy5iKVw(this.f$0, (com.android.tools.r8.graph.J) obj);
  }
}
