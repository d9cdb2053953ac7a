/*
 * Function over e0 backed by a static method of p0 that receives the captured p0, two maps, a set
 * and a p before the element.
 */
package com.android.tools.r8.ir.optimize;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class _$$Lambda$p0$CbruSlM12EoCjd84uAR_vUlsskc implements Function {
  public final p0 f$0;
  public final Map f$1;
  public final Set f$2;
  public final com.android.tools.r8.s.a.a.b.p f$3;
  /**
   * Both maps and the set are shared by reference with whoever built this object, across all apply
   * calls.
   */
  public final Map f$4;

  public _$$Lambda$p0$CbruSlM12EoCjd84uAR_vUlsskc(p0 owner, Map map, Set set, com.android.tools.r8.s.a.a.b.p processor, Map table) {
    this.f$0 = owner;
    this.f$1 = map;
    this.f$2 = set;
    this.f$3 = processor;
    this.f$4 = table;
  }

  @Override
  public final Object apply(Object p1) {
    return p0._lambda$CbruSlM12EoCjd84uAR_vUlsskc(f$0, f$1, f$2, f$3, f$4, (com.android.tools.r8.graph.e0) p1);
  }
}
