/*
 * Consumer that hands each item, cast to n0, to the a method of the n0 held since construction.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.n0;

import java.util.function.Consumer;

public final class _$$Lambda$x1eN3PmRYnk3cuRtIFGnKKHTkq8 implements Consumer {
  public final n0 f$0;

  public _$$Lambda$x1eN3PmRYnk3cuRtIFGnKKHTkq8(n0 clazz) {
    f$0 = clazz;
  }

  @Override public final void accept(Object p1) {
    // The receiver is always the captured n0, never the accepted item, which is only the argument.
    f$0.a((n0) p1);
  }
}
