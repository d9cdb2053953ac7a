/*
 * Function bound to a c; apply casts its argument to String and returns the result of a static
 * helper on c given the c and that string.
 */
package com.android.tools.r8.naming;

import java.util.function.Function;

public final class _$$Lambda$c$Wj55aM073UTGHB4aPVVxWelOJDw implements Function {
  public final /* synthetic */ c f$0;

  public /* synthetic */ _$$Lambda$c$Wj55aM073UTGHB4aPVVxWelOJDw(c owner) {
    this.f$0 = owner;
  }

  public final Object apply(Object obj) {
    return c._lambda$Wj55aM073UTGHB4aPVVxWelOJDw(this.f$0, (String) obj);
  }
}
