/*
 * BiConsumer that passes the q, J, n0 and B1.k captured at construction, then each pair cast to r0
 * and List, to a static helper of q.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.n0;
import com.android.tools.r8.graph.r0;

import java.util.List;
import java.util.function.BiConsumer;

public final class _$$Lambda$q$v02x08ab6FwP197ErtaF_4bgrJM implements BiConsumer {
  public final q f$0;
  public final com.android.tools.r8.graph.J f$1;
  public final n0 f$2;
  public final com.android.tools.r8.utils.B1.k f$3;

  public _$$Lambda$q$v02x08ab6FwP197ErtaF_4bgrJM(q owner, com.android.tools.r8.graph.J classFile, n0 clazz, com.android.tools.r8.utils.B1.k reporter) {
    f$0 = owner;
    f$1 = classFile;
    f$2 = clazz;
    f$3 = reporter;
  }

  @Override public final void accept(Object p1, Object p2) {
    // The captured values always precede the pair, and the List cast checks only the outer type,
    // not its elements.
    q._lambda$v02x08ab6FwP197ErtaF_4bgrJM(f$0, f$1, f$2, f$3, (r0) p1, (List) p2);
  }
}
