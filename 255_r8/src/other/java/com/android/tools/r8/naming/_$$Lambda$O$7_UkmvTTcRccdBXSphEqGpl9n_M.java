/*
 * BiConsumer bound to an O; each pair it receives is cast to r0 and q0 and forwarded, after the O,
 * to a static helper on O.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.q0;
import com.android.tools.r8.graph.r0;

import java.util.function.BiConsumer;

public final class _$$Lambda$O$7_UkmvTTcRccdBXSphEqGpl9n_M implements BiConsumer {
  public final /* synthetic */ O f$0;

  public /* synthetic */ _$$Lambda$O$7_UkmvTTcRccdBXSphEqGpl9n_M(O owner) {
    this.f$0 = owner;
  }

  public final void accept(Object first, Object second) {
    // Both casts happen before the call, so a mistyped pair throws ClassCastException without
    // reaching the helper.
    O._lambda$7_UkmvTTcRccdBXSphEqGpl9n_M(this.f$0, (r0) first, (q0) second);
  }
}
