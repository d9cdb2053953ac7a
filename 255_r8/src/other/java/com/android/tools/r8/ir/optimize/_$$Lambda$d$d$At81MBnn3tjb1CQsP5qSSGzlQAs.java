/*
 * Predicate over o0 values that delegates to the static d.d_2._lambda$At81MBnn3tjb1CQsP5qSSGzlQAs,
 * supplying the captured lambdas2.v1 as the first argument.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.v1;

import java.util.function.Predicate;

public final class _$$Lambda$d$d$At81MBnn3tjb1CQsP5qSSGzlQAs implements Predicate {
  public final v1 f$0;

  public _$$Lambda$d$d$At81MBnn3tjb1CQsP5qSSGzlQAs(v1 key) {
    this.f$0 = key;
  }

  @Override
  public final boolean test(Object obj) {
    return d.d_2._lambda$At81MBnn3tjb1CQsP5qSSGzlQAs(this.f$0, (com.android.tools.r8.v.b.o0) obj);
  }
}
