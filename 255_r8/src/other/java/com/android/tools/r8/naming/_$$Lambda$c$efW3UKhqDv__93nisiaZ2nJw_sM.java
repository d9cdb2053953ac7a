/*
 * Function bound to a c; apply casts the argument to String and returns what a static helper on c
 * yields for the c and that string.
 */
package com.android.tools.r8.naming;

import java.util.function.Function;

public final class _$$Lambda$c$efW3UKhqDv__93nisiaZ2nJw_sM implements Function {
  public final /* synthetic */ c f$0;

  public /* synthetic */ _$$Lambda$c$efW3UKhqDv__93nisiaZ2nJw_sM(c owner) {
    this.f$0 = owner;
  }

  public final Object apply(Object obj) {
    return c._lambda$efW3UKhqDv__93nisiaZ2nJw_sM(this.f$0, (String) obj);
  }
}
