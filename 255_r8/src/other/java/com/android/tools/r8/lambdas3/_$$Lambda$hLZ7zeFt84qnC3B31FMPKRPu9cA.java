/*
 * Consumer that adds each item, cast to o0, to the Set held since construction; an item already in
 * the set leaves it unchanged, since Set.add ignores duplicates.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.o0;

import java.util.Set;
import java.util.function.Consumer;

public final class _$$Lambda$hLZ7zeFt84qnC3B31FMPKRPu9cA implements Consumer {
  public final Set f$0;

  public _$$Lambda$hLZ7zeFt84qnC3B31FMPKRPu9cA(Set set) {
    f$0 = set;
  }

  @Override public final void accept(Object p1) {
    f$0.add((o0) p1);
  }
}
