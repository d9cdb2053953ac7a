/*
 * BiConsumer that passes the F.b, I0 and g captured at construction, then each pair cast to J and
 * n0, to a static helper of u.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.n0;
import com.android.tools.r8.shaking.I0;

import java.util.function.BiConsumer;

public final class _$$Lambda$u$YOBeHbYrm0Zoz4KkklhipGldbVE implements BiConsumer {
  public final com.android.tools.r8.graph.F.b f$0;
  public final I0 f$1;
  public final com.android.tools.r8.graph.g f$2;

  public _$$Lambda$u$YOBeHbYrm0Zoz4KkklhipGldbVE(com.android.tools.r8.graph.F.b builder, I0 roots, com.android.tools.r8.graph.g info) {
    f$0 = builder;
    f$1 = roots;
    f$2 = info;
  }

  @Override public final void accept(Object p1, Object p2) {
    // The captured values come first and the pair keeps its order, so the first argument must be a
    // J and the second an n0.
    u._lambda$YOBeHbYrm0Zoz4KkklhipGldbVE(f$0, f$1, f$2, (com.android.tools.r8.graph.J) p1, (n0) p2);
  }
}
