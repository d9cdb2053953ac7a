/*
 * Consumer that passes the l, n0, List and B1.k captured at construction, then each item cast to
 * e0, to a static helper of l.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.n0;

import java.util.List;
import java.util.function.Consumer;

public final class _$$Lambda$l$c9A8iaCMViZHu9YV802l7f1xTu0 implements Consumer {
  public final l f$0;
  public final n0 f$1;
  public final List f$2;
  public final com.android.tools.r8.utils.B1.k f$3;

  public _$$Lambda$l$c9A8iaCMViZHu9YV802l7f1xTu0(l owner, n0 clazz, List list, com.android.tools.r8.utils.B1.k reporter) {
    f$0 = owner;
    f$1 = clazz;
    f$2 = list;
    f$3 = reporter;
  }

  @Override public final void accept(Object p1) {
    // The List is the caller's reference, so changes the helper makes to it are shared with the
    // caller.
    l._lambda$c9A8iaCMViZHu9YV802l7f1xTu0(f$0, f$1, f$2, f$3, (com.android.tools.r8.graph.e0) p1);
  }
}
