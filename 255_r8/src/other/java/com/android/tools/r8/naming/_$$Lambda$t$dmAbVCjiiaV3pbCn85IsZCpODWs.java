/*
 * Function bound to a t; apply casts its argument to the a type and returns what a static helper
 * on t yields for the t and that value.
 */
package com.android.tools.r8.naming;

import java.util.function.Function;

public final class _$$Lambda$t$dmAbVCjiiaV3pbCn85IsZCpODWs implements Function {
  public final /* synthetic */ t f$0;

  public /* synthetic */ _$$Lambda$t$dmAbVCjiiaV3pbCn85IsZCpODWs(t owner) {
    this.f$0 = owner;
  }

  public final Object apply(Object obj) {
    // A value of another type throws ClassCastException before the helper is called.
    return t._lambda$dmAbVCjiiaV3pbCn85IsZCpODWs(
        this.f$0, (com.android.tools.r8.s.a.a.a.s.a) obj);
  }
}
