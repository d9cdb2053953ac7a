/*
 * Consumer that passes two captured X0 values and two captured ints, in constructor order, with
 * each item cast to S, to a static helper of M.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.lambdas2.X0;

import java.util.function.Consumer;

public final class _$$Lambda$M$P6T4_LGAzUu5ET1rZU33BouxZzU implements Consumer {
  public final X0 f$0;
  public final X0 f$1;
  public final int f$2;
  public final int f$3;

  public _$$Lambda$M$P6T4_LGAzUu5ET1rZU33BouxZzU(X0 first, X0 second, int firstIndex, int secondIndex) {
    f$0 = first;
    f$1 = second;
    f$2 = firstIndex;
    f$3 = secondIndex;
  }

  /**
   * The helper receives the X0 pair before the int pair, exactly as stored in the fields.
   */
  @Override public final void accept(Object p1) {
    M._lambda$P6T4_LGAzUu5ET1rZU33BouxZzU(f$0, f$1, f$2, f$3, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
