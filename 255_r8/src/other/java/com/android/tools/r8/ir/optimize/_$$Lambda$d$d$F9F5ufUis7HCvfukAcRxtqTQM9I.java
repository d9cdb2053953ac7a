/*
 * BiConsumer that casts each pair to o0 and Map and passes it, together with the captured d.d_2,
 * to d.d_2._lambda$F9F5ufUis7HCvfukAcRxtqTQM9I. It returns nothing and keeps no state beyond that
 * captured value.
 */
package com.android.tools.r8.ir.optimize;

import java.util.Map;
import java.util.function.BiConsumer;

public final class _$$Lambda$d$d$F9F5ufUis7HCvfukAcRxtqTQM9I implements BiConsumer {
  public final d.d_2 f$0;

  public _$$Lambda$d$d$F9F5ufUis7HCvfukAcRxtqTQM9I(d.d_2 rewriter) {
    this.f$0 = rewriter;
  }

  @Override
  public final void accept(Object obj, Object obj2) {
    d.d_2._lambda$F9F5ufUis7HCvfukAcRxtqTQM9I(this.f$0, (com.android.tools.r8.v.b.o0) obj,
        (Map) obj2);
  }
}
