/*
 * Consumer bound to a j and an l; each accepted value is cast to K1 and forwarded, after both
 * captured values, to a static helper on j.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.K1;

import java.util.function.Consumer;

public final class _$$Lambda$j$Y9St6iJXXwcx0sMTn45LeE52_h8 implements Consumer {
  public final /* synthetic */ j f$0;
  public final /* synthetic */ l f$1;

  public /* synthetic */ _$$Lambda$j$Y9St6iJXXwcx0sMTn45LeE52_h8(j owner, l item) {
    this.f$0 = owner;
    this.f$1 = item;
  }

  public final void accept(Object obj) {
    // The same l instance is passed on every call, ahead of the incoming K1.
    j._lambda$Y9St6iJXXwcx0sMTn45LeE52_h8(this.f$0, this.f$1, (K1) obj);
  }
}
