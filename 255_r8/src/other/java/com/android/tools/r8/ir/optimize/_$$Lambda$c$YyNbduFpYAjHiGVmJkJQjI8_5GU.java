/*
 * Function that pairs the captured graph.j with each AssertionsConfiguration input and returns the
 * result of c._lambda$YyNbduFpYAjHiGVmJkJQjI8_5GU for that pair. Every call shares the same
 * captured value.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.AssertionsConfiguration;

import java.util.function.Function;

public final class _$$Lambda$c$YyNbduFpYAjHiGVmJkJQjI8_5GU implements Function {
  public final com.android.tools.r8.graph.j f$0;

  public _$$Lambda$c$YyNbduFpYAjHiGVmJkJQjI8_5GU(com.android.tools.r8.graph.j application) {
    this.f$0 = application;
  }

  @Override
  public final Object apply(Object obj) {
    return c._lambda$YyNbduFpYAjHiGVmJkJQjI8_5GU(this.f$0, (AssertionsConfiguration) obj);
  }
}
