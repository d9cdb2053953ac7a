/*
 * Consumer that forwards each accepted value, cast to Consumer, to the b method of a captured f
 * instance.
 */
package com.android.tools.r8.naming;

import java.util.function.Consumer;

public final class _$$Lambda$ClFFSlVdfyfRh8RdaacAIsqfe0Y implements Consumer {
  public final /* synthetic */ com.android.tools.r8.shaking.f f$0;

  public /* synthetic */ _$$Lambda$ClFFSlVdfyfRh8RdaacAIsqfe0Y(com.android.tools.r8.shaking.f target) {
    this.f$0 = target;
  }

  public final void accept(Object obj) {
    // An argument that is not a Consumer fails the cast with ClassCastException before b is
    // reached.
    this.f$0.b((Consumer) obj);
  }
}
