/*
 * Consumer bound to an s, a q0 and an e0; each accepted value is cast to s and passed, after those
 * three, to a static helper on s.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;
import com.android.tools.r8.graph.q0;

import java.util.function.Consumer;

public final class _$$Lambda$s$_YMLj4aSo01ECdJkjx3x7lDwhIg implements Consumer {
  public final /* synthetic */ s f$0;
  public final /* synthetic */ q0 f$1;
  public final /* synthetic */ e0 f$2;

  public /* synthetic */ _$$Lambda$s$_YMLj4aSo01ECdJkjx3x7lDwhIg(s owner, q0 item, e0 secondItem) {
    this.f$0 = owner;
    this.f$1 = item;
    this.f$2 = secondItem;
  }

  public final void accept(Object obj) {
    // The captured s goes first and the accepted s last, so the helper can tell them apart by
    // position, and a mistyped value fails its cast.
    s._lambda$_YMLj4aSo01ECdJkjx3x7lDwhIg(
        this.f$0, this.f$1, this.f$2, (s) obj);
  }
}
