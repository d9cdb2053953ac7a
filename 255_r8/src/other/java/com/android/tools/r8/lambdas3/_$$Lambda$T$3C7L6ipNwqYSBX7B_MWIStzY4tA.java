/*
 * Callable that, when called, runs a static helper of T with the T and n0 captured at construction
 * and returns its result; call declares no checked exception.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.n0;

import java.util.concurrent.Callable;

public final class _$$Lambda$T$3C7L6ipNwqYSBX7B_MWIStzY4tA implements Callable {
  public final T f$0;
  public final n0 f$1;

  public _$$Lambda$T$3C7L6ipNwqYSBX7B_MWIStzY4tA(T owner, n0 clazz) {
    f$0 = owner;
    f$1 = clazz;
  }

  @Override public final Object call() {
    return T._lambda$3C7L6ipNwqYSBX7B_MWIStzY4tA(f$0, f$1);
  }
}
