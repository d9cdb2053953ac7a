/*
 * BiConsumer bound to an r and a q0; each pair it receives is cast to e0 and s and passed, after
 * both captured values, to a static helper on r.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;
import com.android.tools.r8.graph.q0;

import java.util.function.BiConsumer;

public final class _$$Lambda$r$2jyTbYzjgDwF6wud70xXiQwwRww implements BiConsumer {
  public final /* synthetic */ r f$0;
  public final /* synthetic */ q0 f$1;

  public /* synthetic */ _$$Lambda$r$2jyTbYzjgDwF6wud70xXiQwwRww(r owner, q0 item) {
    this.f$0 = owner;
    this.f$1 = item;
  }

  public final void accept(Object first, Object second) {
    // Helper argument order is the r, the q0, then the incoming e0 and s, and a mistyped pair
    // fails its cast first.
    r._lambda$2jyTbYzjgDwF6wud70xXiQwwRww(
        this.f$0, this.f$1, (e0) first, (s) second);
  }
}
