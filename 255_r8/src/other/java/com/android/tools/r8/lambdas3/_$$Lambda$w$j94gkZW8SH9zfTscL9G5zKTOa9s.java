/*
 * Implements the a method of n0.b by computing a long for each n0 from the long fixed at
 * construction, through a static helper of w.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.n0;

public final class _$$Lambda$w$j94gkZW8SH9zfTscL9G5zKTOa9s implements n0.b {
  public final long f$0;

  public _$$Lambda$w$j94gkZW8SH9zfTscL9G5zKTOa9s(long value) {
    f$0 = value;
  }

  @Override public final long a(n0 p1) {
    return w._lambda$j94gkZW8SH9zfTscL9G5zKTOa9s(f$0, p1);
  }
}
