/*
 * Consumer that calls a static helper of a with the List held since construction and each accepted
 * item cast to S; the list is the caller's own reference.
 */
package com.android.tools.r8.lambdas3;

import java.util.List;
import java.util.function.Consumer;

public final class _$$Lambda$a$jk2yqcz33r9fXA0_DTZvO0_YOJM implements Consumer {
  public final List f$0;

  public _$$Lambda$a$jk2yqcz33r9fXA0_DTZvO0_YOJM(List list) {
    f$0 = list;
  }

  @Override public final void accept(Object p1) {
    a._lambda$jk2yqcz33r9fXA0_DTZvO0_YOJM(f$0, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
