/*
 * Tests primitive ints without boxing by calling a static method of m0 with the captured int array
 * and the value.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.IntPredicate;

public final class _$$Lambda$m0$37_eAJ5c09mwdpEFEKBN_mn5b3Y implements IntPredicate {
  /**
   * The array is stored by reference, so later writes to it change what test answers.
   */
  public final int[] f$0;

  public _$$Lambda$m0$37_eAJ5c09mwdpEFEKBN_mn5b3Y(int[] array) {
    this.f$0 = array;
  }

  @Override
  public final boolean test(int p1) {
    return m0._lambda$37_eAJ5c09mwdpEFEKBN_mn5b3Y(f$0, p1);
  }
}
