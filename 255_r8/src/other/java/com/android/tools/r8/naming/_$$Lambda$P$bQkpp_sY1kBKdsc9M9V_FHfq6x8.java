/*
 * Consumer bound to a P, an ArrayDeque, a Set and a U1; each accepted value is cast to r0 and
 * forwarded, after those four, to a static helper on P.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.U1;
import com.android.tools.r8.graph.r0;

import java.util.ArrayDeque;
import java.util.Set;
import java.util.function.Consumer;

public final class _$$Lambda$P$bQkpp_sY1kBKdsc9M9V_FHfq6x8 implements Consumer {
  public final /* synthetic */ P f$0;
  public final /* synthetic */ ArrayDeque f$1;
  public final /* synthetic */ Set f$2;
  public final /* synthetic */ U1 f$3;

  public /* synthetic */ _$$Lambda$P$bQkpp_sY1kBKdsc9M9V_FHfq6x8(P owner, ArrayDeque arrayDeque, Set set, U1 item) {
    this.f$0 = owner;
    this.f$1 = arrayDeque;
    this.f$2 = set;
    this.f$3 = item;
  }

  public final void accept(Object obj) {
    // Because the deque and set are stored by reference, all calls made through this consumer see
    // the same two collection instances.
    P._lambda$bQkpp_sY1kBKdsc9M9V_FHfq6x8(
        this.f$0, this.f$1, this.f$2, this.f$3, (r0) obj);
  }
}
