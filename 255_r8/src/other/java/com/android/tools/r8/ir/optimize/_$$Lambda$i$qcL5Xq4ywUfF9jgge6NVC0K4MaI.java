/*
 * Consumer that passes each accepted shaking.g, together with the captured Set, to
 * i._lambda$qcL5Xq4ywUfF9jgge6NVC0K4MaI. The same Set instance is shared across all calls.
 */
package com.android.tools.r8.ir.optimize;

import java.util.Set;
import java.util.function.Consumer;

public final class _$$Lambda$i$qcL5Xq4ywUfF9jgge6NVC0K4MaI implements Consumer {
  public final Set f$0;

  public _$$Lambda$i$qcL5Xq4ywUfF9jgge6NVC0K4MaI(Set set) {
    this.f$0 = set;
  }

  @Override
  public final void accept(Object obj) {
    i._lambda$qcL5Xq4ywUfF9jgge6NVC0K4MaI(this.f$0, (com.android.tools.r8.shaking.g) obj);
  }
}
