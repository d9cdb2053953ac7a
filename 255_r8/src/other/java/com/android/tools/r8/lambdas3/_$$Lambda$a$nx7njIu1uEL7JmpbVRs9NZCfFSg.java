/*
 * Consumer that hands the captured int and each accepted item, cast to S, to a static helper of a.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Consumer;

public final class _$$Lambda$a$nx7njIu1uEL7JmpbVRs9NZCfFSg implements Consumer {
  public final int f$0;

  public _$$Lambda$a$nx7njIu1uEL7JmpbVRs9NZCfFSg(int index) {
    f$0 = index;
  }

  @Override public final void accept(Object p1) {
    a._lambda$nx7njIu1uEL7JmpbVRs9NZCfFSg(f$0, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
