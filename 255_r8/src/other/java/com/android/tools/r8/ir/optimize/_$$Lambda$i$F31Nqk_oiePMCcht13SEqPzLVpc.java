/*
 * BiConsumer that casts each pair to graph.c0 and lambdas2.k1 and forwards it to
 * i._lambda$F31Nqk_oiePMCcht13SEqPzLVpc after the four captured values: i, Set, Map and M1. The
 * Set and Map are the instances the constructor received, so any entries added or removed during a
 * call remain visible to the code that supplied them.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.graph.M1;
import com.android.tools.r8.lambdas2.k1;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public final class _$$Lambda$i$F31Nqk_oiePMCcht13SEqPzLVpc implements BiConsumer {
  public final i f$0;
  public final Set f$1;
  public final Map f$2;
  public final M1 f$3;

  public _$$Lambda$i$F31Nqk_oiePMCcht13SEqPzLVpc(i merger, Set set, Map map, M1 holder) {
    this.f$0 = merger;
    this.f$1 = set;
    this.f$2 = map;
    this.f$3 = holder;
  }

  @Override
  public final void accept(Object obj, Object obj2) {
    i._lambda$F31Nqk_oiePMCcht13SEqPzLVpc(this.f$0, this.f$1, this.f$2, this.f$3,
        (com.android.tools.r8.graph.c0) obj, (k1) obj2);
  }
}
