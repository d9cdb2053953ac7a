/*
 * BiFunction holding a q0; apply casts its pair to e0 and s and returns the result of a static
 * helper on r given the q0 first.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;
import com.android.tools.r8.graph.q0;

import java.util.function.BiFunction;

public final class _$$Lambda$r$ZArVV_nRYic7bBuOeNw_XAK_d98 implements BiFunction {
  public final /* synthetic */ q0 f$0;

  public /* synthetic */ _$$Lambda$r$ZArVV_nRYic7bBuOeNw_XAK_d98(q0 item) {
    this.f$0 = item;
  }

  public final Object apply(Object first, Object second) {
    // The same q0 accompanies every call, and a mistyped pair throws ClassCastException before the
    // helper runs.
    return r._lambda$ZArVV_nRYic7bBuOeNw_XAK_d98(
        this.f$0, (e0) first, (s) second);
  }
}
