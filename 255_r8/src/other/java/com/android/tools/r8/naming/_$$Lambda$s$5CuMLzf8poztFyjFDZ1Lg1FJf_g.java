/*
 * Consumer bound to an s, a q0 and an e0; each accepted value is cast to s and forwarded, after
 * the three captured values, to a static helper on s.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;
import com.android.tools.r8.graph.q0;

import java.util.function.Consumer;

public final class _$$Lambda$s$5CuMLzf8poztFyjFDZ1Lg1FJf_g implements Consumer {
  public final /* synthetic */ s f$0;
  public final /* synthetic */ q0 f$1;
  public final /* synthetic */ e0 f$2;

  public /* synthetic */ _$$Lambda$s$5CuMLzf8poztFyjFDZ1Lg1FJf_g(s owner, q0 item, e0 secondItem) {
    this.f$0 = owner;
    this.f$1 = item;
    this.f$2 = secondItem;
  }

  public final void accept(Object obj) {
    // The captured s and the accepted s are separate arguments, the captured one first and the
    // incoming one last, and a mistyped value fails its cast.
    s._lambda$5CuMLzf8poztFyjFDZ1Lg1FJf_g(
        this.f$0, this.f$1, this.f$2, (s) obj);
  }
}
