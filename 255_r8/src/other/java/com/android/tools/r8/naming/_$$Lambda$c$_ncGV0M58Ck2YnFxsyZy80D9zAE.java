/*
 * Consumer bound to a c; each accepted value is cast to c0 and forwarded, after the c, to a static
 * helper on c.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.c0;

import java.util.function.Consumer;

public final class _$$Lambda$c$_ncGV0M58Ck2YnFxsyZy80D9zAE implements Consumer {
  public final /* synthetic */ c f$0;

  public /* synthetic */ _$$Lambda$c$_ncGV0M58Ck2YnFxsyZy80D9zAE(c owner) {
    this.f$0 = owner;
  }

  public final void accept(Object obj) {
    // A value that is not a c0 fails the cast before the helper runs.
    c._lambda$_ncGV0M58Ck2YnFxsyZy80D9zAE(this.f$0, (c0) obj);
  }
}
