/*
 * Consumer that calls a static helper of L with the L held since construction and each accepted
 * item cast to r0.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.r0;

import java.util.function.Consumer;

public final class _$$Lambda$L$JtXfXTmx6lRNN7UvCkfOY0VHxdA implements Consumer {
  public final L f$0;

  public _$$Lambda$L$JtXfXTmx6lRNN7UvCkfOY0VHxdA(L owner) {
    f$0 = owner;
  }

  @Override public final void accept(Object p1) {
    L._lambda$JtXfXTmx6lRNN7UvCkfOY0VHxdA(f$0, (r0) p1);
  }
}
