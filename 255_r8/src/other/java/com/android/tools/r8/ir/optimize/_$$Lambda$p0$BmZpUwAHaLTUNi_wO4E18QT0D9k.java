/*
 * Function over e0 that forwards to a static method of p0, supplying six captured values: the p0,
 * a map, an n0, an E, a set and a p.
 */
package com.android.tools.r8.ir.optimize;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class _$$Lambda$p0$BmZpUwAHaLTUNi_wO4E18QT0D9k implements Function {
  public final p0 f$0;
  public final Map f$1;
  public final com.android.tools.r8.graph.n0 f$2;
  public final E f$3;
  public final Set f$4;
  /**
   * The map and set are kept by reference, so every apply call works on the same collections.
   */
  public final com.android.tools.r8.s.a.a.b.p f$5;

  public _$$Lambda$p0$BmZpUwAHaLTUNi_wO4E18QT0D9k(p0 owner, Map map, com.android.tools.r8.graph.n0 clazz, E key, Set set, com.android.tools.r8.s.a.a.b.p processor) {
    this.f$0 = owner;
    this.f$1 = map;
    this.f$2 = clazz;
    this.f$3 = key;
    this.f$4 = set;
    this.f$5 = processor;
  }

  @Override
  public final Object apply(Object p1) {
    return p0._lambda$BmZpUwAHaLTUNi_wO4E18QT0D9k(f$0, f$1, f$2, f$3, f$4, f$5, (com.android.tools.r8.graph.e0) p1);
  }
}
