/*
 * Supplier whose get calls h._lambda$KEmodcwNUviGYFI24LY_yfijKNw with the four captured values and
 * returns the result. Nothing is cached, so each get repeats the call with the same captured h,
 * x0, M1 and q1.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.graph.M1;
import com.android.tools.r8.utils.q1;
import com.android.tools.r8.lambdas2.x0;

import java.util.function.Supplier;

public final class _$$Lambda$h$KEmodcwNUviGYFI24LY_yfijKNw implements Supplier {
  public final h f$0;
  public final x0 f$1;
  public final M1 f$2;
  public final q1 f$3;

  public _$$Lambda$h$KEmodcwNUviGYFI24LY_yfijKNw(h processor, x0 context, M1 holder, q1 result) {
    this.f$0 = processor;
    this.f$1 = context;
    this.f$2 = holder;
    this.f$3 = result;
  }

  @Override
  public final Object get() {
    return h._lambda$KEmodcwNUviGYFI24LY_yfijKNw(this.f$0, this.f$1, this.f$2, this.f$3);
  }
}
