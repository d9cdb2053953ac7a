/*
 * Consumer bound to a j, an l and a W; each accepted value is cast to K1 and passed, after those
 * three, to a static helper on j.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.K1;

import java.util.function.Consumer;

public final class _$$Lambda$j$lAzql6DtXxeH8O_rXZI3F0eApL4 implements Consumer {
  public final /* synthetic */ j f$0;
  public final /* synthetic */ l f$1;
  public final /* synthetic */ W f$2;

  public /* synthetic */ _$$Lambda$j$lAzql6DtXxeH8O_rXZI3F0eApL4(j owner, l item, W secondItem) {
    this.f$0 = owner;
    this.f$1 = item;
    this.f$2 = secondItem;
  }

  public final void accept(Object obj) {
    // Captured values reach the helper in constructor order, j then l then W, followed by the
    // incoming K1.
    j._lambda$lAzql6DtXxeH8O_rXZI3F0eApL4(
        this.f$0, this.f$1, this.f$2, (K1) obj);
  }
}
