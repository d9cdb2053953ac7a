/*
 * Wraps a static method of k as a Consumer of v1, handing it a captured map, set, q0 and o0 along
 * with each element.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.o0;
import com.android.tools.r8.lambdas2.q0;
import com.android.tools.r8.lambdas2.v1;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class _$$Lambda$k$EJpdAnuiNrYyae_LgCecRiL3mCE implements Consumer {
  /**
   * The map and set are stored by reference, so every accept call sees the same collections the
   * creator passed in.
   */
  public final Map f$0;
  public final Set f$1;
  public final q0 f$2;
  public final o0 f$3;

  public _$$Lambda$k$EJpdAnuiNrYyae_LgCecRiL3mCE(Map map, Set set, q0 table, o0 candidate) {
    this.f$0 = map;
    this.f$1 = set;
    this.f$2 = table;
    this.f$3 = candidate;
  }

  @Override
  public final void accept(Object p1) {
    k._lambda$EJpdAnuiNrYyae_LgCecRiL3mCE(f$0, f$1, f$2, f$3, (v1) p1);
  }
}
