/*
 * BiConsumer bound to a q0 and a z; each pair it receives is cast to e0 and s and forwarded, after
 * both captured values, to a static helper on r.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;
import com.android.tools.r8.graph.q0;

import java.util.function.BiConsumer;

public final class _$$Lambda$r$_SemmLKen8zpSQ1KOEIWuR9Yqwo implements BiConsumer {
  public final /* synthetic */ q0 f$0;
  public final /* synthetic */ z f$1;

  public /* synthetic */ _$$Lambda$r$_SemmLKen8zpSQ1KOEIWuR9Yqwo(q0 item, z secondItem) {
    this.f$0 = item;
    this.f$1 = secondItem;
  }

  public final void accept(Object first, Object second) {
    // Helper argument order is the q0, the z, then the incoming e0 and s, and a mistyped pair
    // fails its cast before the call.
    r._lambda$_SemmLKen8zpSQ1KOEIWuR9Yqwo(
        this.f$0, this.f$1, (e0) first, (s) second);
  }
}
