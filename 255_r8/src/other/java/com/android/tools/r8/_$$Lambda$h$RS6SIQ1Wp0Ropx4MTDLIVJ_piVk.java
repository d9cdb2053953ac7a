/*
 * BiConsumer that casts each key to graph.J and each value to List and passes them, after four
 * stored objects (an h, an h.a, a List and an i1.c), to a static helper on h.
 */
package com.android.tools.r8;

import com.android.tools.r8.graph.J;
import com.android.tools.r8.graph.i1;

import java.util.List;
import java.util.function.BiConsumer;

// h::_lambda$RS6SIQ1Wp0Ropx4MTDLIVJ_piVk
public final class _$$Lambda$h$RS6SIQ1Wp0Ropx4MTDLIVJ_piVk implements BiConsumer {
  public final h f$0;
  public final h.a f$1;
  public final List f$2;
  public final i1.c f$3;

  public _$$Lambda$h$RS6SIQ1Wp0Ropx4MTDLIVJ_piVk(h lookup, h.a aggregate, List list, i1.c scope) {
    this.f$0 = lookup;
    this.f$1 = aggregate;
    this.f$2 = list;
    this.f$3 = scope;
  }

  @Override
  public final void accept(Object key, Object values) {
    // The stored List is shared by reference across every key and value pair, so anything the
    // helper adds to it accumulates over the whole iteration.
    h._lambda$RS6SIQ1Wp0Ropx4MTDLIVJ_piVk(this.f$0, this.f$1, this.f$2, this.f$3, (J) key, (List) values);
  }
}
