/*
 * Consumer bound to a j; each accepted value is cast to A0 and passed, after the j, to a static
 * helper on j.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.A0;

import java.util.function.Consumer;

public final class _$$Lambda$j$O_RPwsvDnNkv1DTwW34uzPfBG04 implements Consumer {
  public final /* synthetic */ j f$0;

  public /* synthetic */ _$$Lambda$j$O_RPwsvDnNkv1DTwW34uzPfBG04(j owner) {
    this.f$0 = owner;
  }

  public final void accept(Object obj) {
    // A value of any other type throws ClassCastException before the helper runs.
    j._lambda$O_RPwsvDnNkv1DTwW34uzPfBG04(this.f$0, (A0) obj);
  }
}
