/*
 * Function over e0 that calls a static method of p0 with six captured values, the p0, an E, a set,
 * a p, a map and an n0, then the element.
 */
package com.android.tools.r8.ir.optimize;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class _$$Lambda$p0$_jwq_VE9Bv3midbY_0RHS7vzmP0 implements Function {
  public final p0 f$0;
  public final E f$1;
  public final Set f$2;
  public final com.android.tools.r8.s.a.a.b.p f$3;
  public final Map f$4;
  /**
   * Values are passed strictly in field order f$0 to f$5; the set and map are kept by reference,
   * so apply calls share them.
   */
  public final com.android.tools.r8.graph.n0 f$5;

  public _$$Lambda$p0$_jwq_VE9Bv3midbY_0RHS7vzmP0(p0 owner, E key, Set set, com.android.tools.r8.s.a.a.b.p processor, Map map, com.android.tools.r8.graph.n0 clazz) {
    this.f$0 = owner;
    this.f$1 = key;
    this.f$2 = set;
    this.f$3 = processor;
    this.f$4 = map;
    this.f$5 = clazz;
  }

  @Override
  public final Object apply(Object p1) {
    return p0._lambda$_jwq_VE9Bv3midbY_0RHS7vzmP0(f$0, f$1, f$2, f$3, f$4, f$5, (com.android.tools.r8.graph.e0) p1);
  }
}
