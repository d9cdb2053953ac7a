/*
 * BiConsumer bound to an I.c instance; each pair it receives is cast to r0 and q0 and forwarded,
 * after that instance, to a static helper on I.c.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.q0;
import com.android.tools.r8.graph.r0;

import java.util.function.BiConsumer;

public final class _$$Lambda$I$c$puKaAzWH6_WPvOARP36jpT3vaaM implements BiConsumer {
  public final /* synthetic */ I.c f$0;

  public /* synthetic */ _$$Lambda$I$c$puKaAzWH6_WPvOARP36jpT3vaaM(I.c owner) {
    this.f$0 = owner;
  }

  public final void accept(Object first, Object second) {
    // The first argument must be an r0 and the second a q0, otherwise a cast fails with
    // ClassCastException.
    I.c._lambda$puKaAzWH6_WPvOARP36jpT3vaaM(this.f$0, (r0) first, (q0) second);
  }
}
