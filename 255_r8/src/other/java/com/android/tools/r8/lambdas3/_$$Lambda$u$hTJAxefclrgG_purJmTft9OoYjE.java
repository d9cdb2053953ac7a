/*
 * BiConsumer that passes the g held since construction and each pair, both cast to r0, to a static
 * helper of u.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.r0;

import java.util.function.BiConsumer;

public final class _$$Lambda$u$hTJAxefclrgG_purJmTft9OoYjE implements BiConsumer {
  public final com.android.tools.r8.graph.g f$0;

  public _$$Lambda$u$hTJAxefclrgG_purJmTft9OoYjE(com.android.tools.r8.graph.g info) {
    f$0 = info;
  }

  @Override public final void accept(Object p1, Object p2) {
    u._lambda$hTJAxefclrgG_purJmTft9OoYjE(f$0, (r0) p1, (r0) p2);
  }
}
