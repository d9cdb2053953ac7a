/*
 * Consumer bound to a P, two Sets, an ArrayDeque and a U1; each accepted value is cast to the
 * graph J type and passed, after all five captured values, to a static helper on P.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.U1;

import java.util.ArrayDeque;
import java.util.Set;
import java.util.function.Consumer;

public final class _$$Lambda$P$lVd4Yp6lAJUr7xvxFP2CD9j0Iuw implements Consumer {
  public final /* synthetic */ P f$0;
  public final /* synthetic */ Set f$1;
  public final /* synthetic */ ArrayDeque f$2;
  public final /* synthetic */ Set f$3;
  public final /* synthetic */ U1 f$4;

  public /* synthetic */ _$$Lambda$P$lVd4Yp6lAJUr7xvxFP2CD9j0Iuw(
      P owner, Set set, ArrayDeque arrayDeque, Set otherSet, U1 item) {
    this.f$0 = owner;
    this.f$1 = set;
    this.f$2 = arrayDeque;
    this.f$3 = otherSet;
    this.f$4 = item;
  }

  public final void accept(Object obj) {
    // Two distinct sets are captured: the constructor's first set lands in f$1 and the second in
    // f$3, and the helper receives them in that order around the deque.
    P._lambda$lVd4Yp6lAJUr7xvxFP2CD9j0Iuw(
        this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, (com.android.tools.r8.graph.J) obj);
  }
}
