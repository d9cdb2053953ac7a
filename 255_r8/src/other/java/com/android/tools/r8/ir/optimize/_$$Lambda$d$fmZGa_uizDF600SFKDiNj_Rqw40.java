/*
 * Predicate over o0 values that tests each one with d._lambda$fmZGa_uizDF600SFKDiNj_Rqw40,
 * together with the captured lambdas2.v1, which stays the same for every test.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.v1;

import java.util.function.Predicate;

public final class _$$Lambda$d$fmZGa_uizDF600SFKDiNj_Rqw40 implements Predicate {
  public final v1 f$0;

  public _$$Lambda$d$fmZGa_uizDF600SFKDiNj_Rqw40(v1 key) {
    this.f$0 = key;
  }

  @Override
  public final boolean test(Object obj) {
    return d._lambda$fmZGa_uizDF600SFKDiNj_Rqw40(this.f$0, (com.android.tools.r8.v.b.o0) obj);
  }
}
