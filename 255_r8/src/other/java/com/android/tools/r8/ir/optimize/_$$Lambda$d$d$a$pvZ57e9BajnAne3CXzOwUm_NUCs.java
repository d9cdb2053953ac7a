/*
 * Function that maps each lambdas2.v1 input through d.d_2.a._lambda$pvZ57e9BajnAne3CXzOwUm_NUCs,
 * with the captured d.b as the first argument, and returns that result.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.v1;

import java.util.function.Function;

public final class _$$Lambda$d$d$a$pvZ57e9BajnAne3CXzOwUm_NUCs implements Function {
  public final d.b f$0;

  public _$$Lambda$d$d$a$pvZ57e9BajnAne3CXzOwUm_NUCs(d.b source) {
    this.f$0 = source;
  }

  @Override
  public final Object apply(Object obj) {
    return d.d_2.a._lambda$pvZ57e9BajnAne3CXzOwUm_NUCs(this.f$0, (v1) obj);
  }
}
