/*
 * Function bound to a c; apply casts its argument to String and returns the value a static helper
 * on c produces for the c and that string.
 */
package com.android.tools.r8.naming;

import java.util.function.Function;

public final class _$$Lambda$c$oPlui2_9C8GqsDQNdoPwDCVlycQ implements Function {
  public final /* synthetic */ c f$0;

  public /* synthetic */ _$$Lambda$c$oPlui2_9C8GqsDQNdoPwDCVlycQ(c owner) {
    this.f$0 = owner;
  }

  public final Object apply(Object obj) {
    return c._lambda$oPlui2_9C8GqsDQNdoPwDCVlycQ(this.f$0, (String) obj);
  }
}
