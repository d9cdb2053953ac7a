/*
 * Implements the no-argument method a of utils.c by calling i._lambda$YevtE6t6Ma1Vs7NXy8x94SYXlOM
 * with the captured i. It takes no input and returns nothing.
 */
package com.android.tools.r8.ir.optimize;

public final class _$$Lambda$i$YevtE6t6Ma1Vs7NXy8x94SYXlOM implements com.android.tools.r8.utils.c {
  public final i f$0;

  public _$$Lambda$i$YevtE6t6Ma1Vs7NXy8x94SYXlOM(i merger) {
    this.f$0 = merger;
  }

  @Override
  public final void a() {
    i._lambda$YevtE6t6Ma1Vs7NXy8x94SYXlOM(this.f$0);
  }
}
