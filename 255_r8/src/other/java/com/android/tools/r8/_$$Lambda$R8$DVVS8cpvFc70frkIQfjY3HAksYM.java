/*
 * Implements a0.b by passing the stored argument array to a static R8 helper on each run().
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.a0;

// R8::_lambda$DVVS8cpvFc70frkIQfjY3HAksYM
public final class _$$Lambda$R8$DVVS8cpvFc70frkIQfjY3HAksYM implements a0.b {
  public final String[] f$0;

  public _$$Lambda$R8$DVVS8cpvFc70frkIQfjY3HAksYM(String[] args) {
    this.f$0 = args;
  }

  @Override
  public final void run() {
    // The array is passed unchanged, with no check for null or length.
    R8._lambda$DVVS8cpvFc70frkIQfjY3HAksYM(f$0);
  }
}
