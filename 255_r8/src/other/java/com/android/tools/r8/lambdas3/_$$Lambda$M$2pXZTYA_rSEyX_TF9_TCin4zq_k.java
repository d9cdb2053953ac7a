/*
 * Consumer whose accept passes two captured X0 values and two captured ints, in constructor order,
 * plus each item cast to S, to a static helper of M.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.lambdas2.X0;

import java.util.function.Consumer;

public final class _$$Lambda$M$2pXZTYA_rSEyX_TF9_TCin4zq_k implements Consumer {
  public final X0 f$0;
  public final X0 f$1;
  public final int f$2;
  public final int f$3;

  public _$$Lambda$M$2pXZTYA_rSEyX_TF9_TCin4zq_k(X0 first, X0 second, int firstIndex, int secondIndex) {
    f$0 = first;
    f$1 = second;
    f$2 = firstIndex;
    f$3 = secondIndex;
  }

  /**
   * Swapping the first and second arguments at construction would swap the X0 pair and the int
   * pair the helper sees, with no error raised.
   */
  @Override public final void accept(Object p1) {
    M._lambda$2pXZTYA_rSEyX_TF9_TCin4zq_k(f$0, f$1, f$2, f$3, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
