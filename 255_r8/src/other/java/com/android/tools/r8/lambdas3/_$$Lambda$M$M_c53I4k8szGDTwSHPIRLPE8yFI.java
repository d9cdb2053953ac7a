/*
 * Consumer that passes one X0 and two ints fixed at construction, plus each accepted item cast to
 * S, to a static helper of M.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.lambdas2.X0;

import java.util.function.Consumer;

public final class _$$Lambda$M$M_c53I4k8szGDTwSHPIRLPE8yFI implements Consumer {
  public final X0 f$0;
  public final int f$1;
  public final int f$2;

  public _$$Lambda$M$M_c53I4k8szGDTwSHPIRLPE8yFI(X0 operand, int firstIndex, int secondIndex) {
    f$0 = operand;
    f$1 = firstIndex;
    f$2 = secondIndex;
  }

  /**
   * Argument order matters: firstIndex goes before secondIndex, matching the constructor.
   */
  @Override public final void accept(Object p1) {
    M._lambda$M_c53I4k8szGDTwSHPIRLPE8yFI(f$0, f$1, f$2, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
