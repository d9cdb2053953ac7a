/*
 * Consumer bound to a G and an l0; each accepted value is cast to e0 and passed, after the two
 * captured values, to a static helper on G.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;
import com.android.tools.r8.graph.l0;

import java.util.function.Consumer;

public final class _$$Lambda$G$kUh6Al8orfEacegdHf3H3lNl3GQ implements Consumer {
  public final /* synthetic */ G f$0;
  public final /* synthetic */ l0 f$1;

  public /* synthetic */ _$$Lambda$G$kUh6Al8orfEacegdHf3H3lNl3GQ(G owner, l0 item) {
    this.f$0 = owner;
    this.f$1 = item;
  }

  public final void accept(Object obj) {
    // A value that is not an e0 fails the cast before the helper runs.
    G._lambda$kUh6Al8orfEacegdHf3H3lNl3GQ(this.f$0, this.f$1, (e0) obj);
  }
}
