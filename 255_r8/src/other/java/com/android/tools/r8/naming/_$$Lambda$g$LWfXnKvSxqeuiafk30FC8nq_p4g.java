/*
 * BiConsumer bound to an H; each pair it receives is cast to v.d and List and forwarded, after the
 * H, to a static helper on g.
 */
package com.android.tools.r8.naming;

import java.util.List;
import java.util.function.BiConsumer;

public final class _$$Lambda$g$LWfXnKvSxqeuiafk30FC8nq_p4g implements BiConsumer {
  public final /* synthetic */ com.android.tools.r8.utils.H f$0;

  public /* synthetic */ _$$Lambda$g$LWfXnKvSxqeuiafk30FC8nq_p4g(com.android.tools.r8.utils.H item) {
    this.f$0 = item;
  }

  public final void accept(Object first, Object second) {
    // The same H instance accompanies every pair, and a mistyped pair fails its cast before the
    // helper runs.
    g._lambda$LWfXnKvSxqeuiafk30FC8nq_p4g(this.f$0, (v.d) first, (List) second);
  }
}
