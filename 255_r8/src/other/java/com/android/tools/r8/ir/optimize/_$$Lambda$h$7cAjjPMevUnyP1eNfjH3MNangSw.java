/*
 * Implements forEach of utils.g0 by handing the caller's Consumer, along with the captured l1 and
 * x0, to h._lambda$7cAjjPMevUnyP1eNfjH3MNangSw. Which elements reach the Consumer is decided
 * there, not here.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.graph.l1;
import com.android.tools.r8.lambdas2.x0;

import java.util.function.Consumer;

public final class _$$Lambda$h$7cAjjPMevUnyP1eNfjH3MNangSw implements com.android.tools.r8.utils.g0 {
  public final l1 f$0;
  public final x0 f$1;

  public _$$Lambda$h$7cAjjPMevUnyP1eNfjH3MNangSw(l1 group, x0 context) {
    this.f$0 = group;
    this.f$1 = context;
  }

  @Override
  public final void forEach(Consumer consumer) {
    h._lambda$7cAjjPMevUnyP1eNfjH3MNangSw(this.f$0, this.f$1, consumer);
  }
}
