/*
 * BiConsumer that passes the l and B1.k captured at construction, then each pair cast to n0 and
 * List, to a static helper of l.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.n0;

import java.util.List;
import java.util.function.BiConsumer;

public final class _$$Lambda$l$eUfKnvTwQmRG2yHh8M__D2tne3k implements BiConsumer {
  public final l f$0;
  public final com.android.tools.r8.utils.B1.k f$1;

  public _$$Lambda$l$eUfKnvTwQmRG2yHh8M__D2tne3k(l owner, com.android.tools.r8.utils.B1.k reporter) {
    f$0 = owner;
    f$1 = reporter;
  }

  @Override public final void accept(Object p1, Object p2) {
    // The List cast is unchecked for element type; only the outer List type is verified here.
    l._lambda$eUfKnvTwQmRG2yHh8M__D2tne3k(f$0, f$1, (n0) p1, (List) p2);
  }
}
