/*
 * BiConsumer that passes the Map and List captured at construction, then each pair cast to r0 and
 * J, to a static helper of t.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.r0;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public final class _$$Lambda$t$YzVFl4ZpFbZFlo64Rx88UtM0e0k implements BiConsumer {
  public final Map f$0;
  public final List f$1;

  public _$$Lambda$t$YzVFl4ZpFbZFlo64Rx88UtM0e0k(Map map, List list) {
    f$0 = map;
    f$1 = list;
  }

  @Override public final void accept(Object p1, Object p2) {
    // The Map and List are the caller's own references, so changes the helper makes to them are
    // shared with the caller.
    t._lambda$YzVFl4ZpFbZFlo64Rx88UtM0e0k(f$0, f$1, (r0) p1, (com.android.tools.r8.graph.J) p2);
  }
}
