/*
 * Tests each o against the single o captured at construction, through a static method on k, and
 * returns that boolean unchanged.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Predicate;

public final class _$$Lambda$k$n2gAziJ9Pxv9UH8Zek_SBt4DBXo implements Predicate {
  public final com.android.tools.r8.v.b.o f$0;

  public _$$Lambda$k$n2gAziJ9Pxv9UH8Zek_SBt4DBXo(com.android.tools.r8.v.b.o entry) {
    this.f$0 = entry;
  }

  @Override
  public final boolean test(Object p1) {
    return k._lambda$n2gAziJ9Pxv9UH8Zek_SBt4DBXo(f$0, (com.android.tools.r8.v.b.o) p1);
  }
}
