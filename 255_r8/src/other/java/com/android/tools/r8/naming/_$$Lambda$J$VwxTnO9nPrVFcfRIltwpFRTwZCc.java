/*
 * Consumer holding one String; each accepted value is cast to r0 and passed, after that string, to
 * a static helper on J.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.r0;

import java.util.function.Consumer;

public final class _$$Lambda$J$VwxTnO9nPrVFcfRIltwpFRTwZCc implements Consumer {
  public final /* synthetic */ String f$0;

  public /* synthetic */ _$$Lambda$J$VwxTnO9nPrVFcfRIltwpFRTwZCc(String str) {
    this.f$0 = str;
  }

  public final void accept(Object obj) {
    // The same captured string is reused for every element this consumer receives.
    J._lambda$VwxTnO9nPrVFcfRIltwpFRTwZCc(this.f$0, (r0) obj);
  }
}
