/*
 * BiConsumer that casts each pair to Z0 and z0 and forwards it to
 * d._lambda$0PGeZL_q4vZzkV4aNXoFQF8KxII, with the captured lambdas2.v1 placed first.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.Z0;
import com.android.tools.r8.lambdas2.v1;
import com.android.tools.r8.w.a.a.a.f.z0;

import java.util.function.BiConsumer;

public final class _$$Lambda$d$0PGeZL_q4vZzkV4aNXoFQF8KxII implements BiConsumer {
  public final v1 f$0;

  public _$$Lambda$d$0PGeZL_q4vZzkV4aNXoFQF8KxII(v1 key) {
    this.f$0 = key;
  }

  @Override
  public final void accept(Object obj, Object obj2) {
    // The argument order is fixed: the captured value, then the first and second accepted objects.
    // If obj and obj2 arrive swapped, the casts fail.
    d._lambda$0PGeZL_q4vZzkV4aNXoFQF8KxII(this.f$0, (Z0) obj, (z0) obj2);
  }
}
