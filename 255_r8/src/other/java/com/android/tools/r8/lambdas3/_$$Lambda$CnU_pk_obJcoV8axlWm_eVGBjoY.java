/*
 * Consumer that adds each accepted item, cast to M1, to the Queue held since construction, so
 * passing it to a traversal fills that caller-owned queue.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.M1;

import java.util.Queue;
import java.util.function.Consumer;

public final class _$$Lambda$CnU_pk_obJcoV8axlWm_eVGBjoY implements Consumer {
  public final Queue f$0;

  public _$$Lambda$CnU_pk_obJcoV8axlWm_eVGBjoY(Queue queue) {
    f$0 = queue;
  }

  @Override public final void accept(Object p1) {
    f$0.add((M1) p1);
  }
}
