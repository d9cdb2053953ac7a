/*
 * BiConsumer that passes the j, two Maps, q0 and h0 captured at construction, then each pair cast
 * to r0 and r0, to a static helper of s.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.q0;
import com.android.tools.r8.graph.r0;

import java.util.Map;
import java.util.function.BiConsumer;

public final class _$$Lambda$s$VVTZZD3SFSIgFc5VX3OxnuexK7U implements BiConsumer {
  public final com.android.tools.r8.graph.j f$0;
  public final Map f$1;
  public final q0 f$2;
  public final com.android.tools.r8.graph.h0 f$3;
  /**
   * The two Map fields reach the helper in separate positions, the first before q0 and the second
   * after h0, so the constructor order decides which map plays which role.
   */
  public final Map f$4;

  public _$$Lambda$s$VVTZZD3SFSIgFc5VX3OxnuexK7U(com.android.tools.r8.graph.j application, Map map, q0 classMap, com.android.tools.r8.graph.h0 typeMap, Map otherMap) {
    f$0 = application;
    f$1 = map;
    f$2 = classMap;
    f$3 = typeMap;
    f$4 = otherMap;
  }

  @Override public final void accept(Object p1, Object p2) {
    // Both pair elements must be r0; any other type throws ClassCastException before the helper
    // runs.
    s._lambda$VVTZZD3SFSIgFc5VX3OxnuexK7U(f$0, f$1, f$2, f$3, f$4, (r0) p1, (r0) p2);
  }
}
