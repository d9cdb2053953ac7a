/*
 * Implements a0.b by passing the stored argument array to a static BackportedMethodList helper
 * each time run() is called.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.a0;

// BackportedMethodList::_lambda$wyVuBdjfSmqGPr6Kd7UE_j_CizI
public final class _$$Lambda$BackportedMethodList$wyVuBdjfSmqGPr6Kd7UE_j_CizI implements a0.b {
  /**
   * The array reference is kept as given, so writes to that array before run() are seen by the
   * helper.
   */
  public final String[] f$0;

  public _$$Lambda$BackportedMethodList$wyVuBdjfSmqGPr6Kd7UE_j_CizI(String[] args) {
    this.f$0 = args;
  }

  @Override
  public final void run() {
    BackportedMethodList._lambda$wyVuBdjfSmqGPr6Kd7UE_j_CizI(f$0);
  }
}
