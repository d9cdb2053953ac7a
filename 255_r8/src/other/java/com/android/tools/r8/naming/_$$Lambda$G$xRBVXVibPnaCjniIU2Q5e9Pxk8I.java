/*
 * BiConsumer holding one StringBuilder; each g0 and q0 pair it receives is forwarded with that
 * builder to a static helper on G.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.g0;
import com.android.tools.r8.graph.q0;

import java.util.function.BiConsumer;

public final class _$$Lambda$G$xRBVXVibPnaCjniIU2Q5e9Pxk8I implements BiConsumer {
  public final /* synthetic */ StringBuilder f$0;

  public /* synthetic */ _$$Lambda$G$xRBVXVibPnaCjniIU2Q5e9Pxk8I(StringBuilder sb) {
    this.f$0 = sb;
  }

  /**
   * Only the reference is held, so every call hands the helper the same builder instance the
   * creator passed in.
   */
  public final void accept(Object first, Object second) {
    G._lambda$xRBVXVibPnaCjniIU2Q5e9Pxk8I(this.f$0, (g0) first, (q0) second);
  }
}
