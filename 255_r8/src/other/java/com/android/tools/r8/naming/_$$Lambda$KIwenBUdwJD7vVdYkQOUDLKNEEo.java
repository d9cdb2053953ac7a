/*
 * BiConsumer that routes each String and g pair to the a method of a captured d0.a, keeping that
 * argument order.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.s.a.a.b.d0;

import java.util.function.BiConsumer;

public final class _$$Lambda$KIwenBUdwJD7vVdYkQOUDLKNEEo implements BiConsumer {
  public final /* synthetic */ d0.a f$0;

  public /* synthetic */ _$$Lambda$KIwenBUdwJD7vVdYkQOUDLKNEEo(d0.a target) {
    this.f$0 = target;
  }

  public final void accept(Object first, Object second) {
    // A first argument that is not a String or a second that is not a g fails its cast before a is
    // called.
    this.f$0.a((String) first, (g) second);
  }
}
