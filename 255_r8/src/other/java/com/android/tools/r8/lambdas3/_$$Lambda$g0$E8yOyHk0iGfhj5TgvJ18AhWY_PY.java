/*
 * Consumer that passes the int and r0 fixed at construction, then each item cast to S, to a static
 * helper of g0.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.r0;

import java.util.function.Consumer;

public final class _$$Lambda$g0$E8yOyHk0iGfhj5TgvJ18AhWY_PY implements Consumer {
  public final int f$0;
  public final r0 f$1;

  public _$$Lambda$g0$E8yOyHk0iGfhj5TgvJ18AhWY_PY(int index, r0 method) {
    f$0 = index;
    f$1 = method;
  }

  @Override public final void accept(Object p1) {
    g0._lambda$E8yOyHk0iGfhj5TgvJ18AhWY_PY(f$0, f$1, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
